/*
 * Bridges Cordova JavaScript calls to a native media Player and the Adswizz ad SDK, and runs a
 * countdown timer for the page. execute dispatches each action name, and initialize must run
 * first: it configures the SDK and creates the Player, the podcast manager and the ad dialog,
 * whose views sit in the file-level lateinit properties shared by every listener. setStream stores
 * the content url and type and requests video ads. handleResponse then either shows the dialog and
 * plays the ads through an AdManager, or starts the content directly. The listener objects react
 * to ad events by toggling adPlaying, showing or dismissing the dialog, driving the progress bar
 * and resuming content once ads end or fail.
 */
package co.brironex.cordova.plugin.exoplayer

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.net.Uri
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdBaseManagerListener
import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adFetcher.AdRequestConnection
import com.ad.core.adManager.AdManager
import com.ad.core.adManager.AdManagerListener
import com.ad.core.adManager.AdManagerSettings
import com.ad.core.companion.AdCompanionOptions
import com.ad.core.companion.AdCompanionResourceType
import com.ad.core.companion.AdCompanionView
import com.ad.core.podcast.AdPodcastManager
import com.ad.core.podcast.AdPodcastManagerSettings
import com.ad.core.video.AdVideoView
import com.adswizz.common.AdPlayer
import com.adswizz.core.adFetcher.AdswizzAdRequest
import com.adswizz.core.adFetcher.AdswizzAdZone
import com.adswizz.core.podcast.AdswizzAdPodcastManager
import com.adswizz.core.streaming.AfrConfig
import com.adswizz.sdk.AdswizzSDK
import net.zalmeza.streammo.R
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject

/**
 * File-level state shared by the plugin and all its listeners. The lateinit views and dialog are
 * assigned only in the initialize action, so reading them earlier throws
 * UninitializedPropertyAccessException.
 */
lateinit var dlgB: AlertDialog.Builder
lateinit var customView: View
lateinit var videoView: AdVideoView
lateinit var progressBar: SeekBar
lateinit var advImageView: ImageView
/**
 * Connection of the latest setStream ad request; it is cancelled as soon as its response has been
 * handled.
 */
var adRequestConnection: AdRequestConnection? = null

/**
 * Timer behind the timer_* actions. remainingTime keeps the milliseconds left as of its last tick
 * so a pause can be resumed, and isPaused records only the last pause or resume.
 */
var countDownTimer: CountDownTimer? = null
var isPaused: Boolean = false
var remainingTime: Long = 0

lateinit var dlg: AlertDialog
/**
 * True from the start of an ad break or video ad until it ends, is skipped or fails; seekTo and
 * getCurrentPosition read it.
 */
var adPlaying: Boolean = false
/**
 * Advances progressBar one step per second of the current ad, and is reassigned for each ad with a
 * known duration.
 */
lateinit var progressBarTimer: CountDownTimer
/**
 * Last video ad manager state seen by adManagerListener; it stays null until the first tracked
 * event.
 */
var adManagerState: AdManagerState? = null
lateinit var adPodcastManager: AdPodcastManager
/**
 * AdManager from the last ad response that contained ads, assigned in handleResponse.
 */
var adManager: AdManager? = null
/**
 * Copied from the initialize options. setStream builds its ad request from SERVER_URL and
 * VIDEO_ZONE_ID, so both stay empty until initialize has run.
 */
var SERVER_URL: String = ""
var ZONE_ID: String = ""
var VIDEO_ZONE_ID: String = ""
/**
 * Set true by initialize so that the first handleResponse after it starts content without ads;
 * handleResponse then clears it.
 */
var liveAutoPlay: Boolean = false

/**
 * Coarse state of the video ad manager, tracked from its events.
 */
enum class AdManagerState { AllAdsCompleted, ReadyForPlay, Playing, Paused }

/**
 * Cordova entry point; one instance serves every action, and the listeners below close over its
 * url, type and player.
 */
class Plugin : CordovaPlugin() {
    /**
     * Created by initialize; most control actions return false while it is null.
     */
    var player: Player? = null

    /**
     * Content url and type from setStream. Every path that resumes content reads them, so they
     * must be set before any ad event arrives.
     */
    private lateinit var type: String
    private lateinit var url: String

    /**
     * Receives playback callbacks from the podcast manager for the content stream and the ad
     * breaks inserted into it.
     */
    private val podcastListener = object : AdPodcastManager.Listener {
        override fun didFinishPlayingUrl(adPodcastManager: AdPodcastManager, url: Uri) {
            Log.i("LISTENER didFinishPlayingUrl", url.toString())
        }
        override fun didPausePlayingUrl(adPodcastManager: AdPodcastManager, url: Uri) {
            Log.i("LISTENER didPausePlayingUrl", url.toString())
        }
        override fun didResumePlayingUrl(adPodcastManager: AdPodcastManager, url: Uri) {
            Log.i("LISTENER didResumePlayingUrl", url.toString())
        }
        override fun onError(adPodcastManager: AdPodcastManager, error: Error) {
            Log.i("LISTENER onError", error.toString())
            // On either of two exact error messages, the content is reloaded from the player's
            // current source and played directly without ads. Any other error marks the player
            // FAILED.
            if (error.message == "error fetching VAST Playback stopped due to an error in receiving the VAST file from AIS. In this situation the ads inserted are not monetised, that is the reason for stopping the playback. / Server responded with http status code 403: Forbidden" || error.message == "error fetching sessionId Fetch Session Id failed: Response is missing 'listeningSessionID' query parameter or 'Set-Cookie' header") {
                Log.i("LISTENER onError", "play")
                val source = player?.source
                if (source != null) {
                    player?.load(source)
                }
                player?.play()
            } else {
                player?.setStatus(AdPlayer.Status.FAILED)
            }
        }


        @SuppressLint("LogNotTimber")
        override fun willStartPlayingUrl(adPodcastManager: AdPodcastManager, url: Uri, adBaseManager: AdBaseManager?) {
            // Hooks this break's ad manager to adBaseListener for companion handling and to the
            // interactivity listener before any of its ads start.
            adBaseManager?.setListener(adBaseListener)
            adBaseManager?.let {
                AdswizzSDK.setInteractivityListener(it, interactivityListener)
            }
            // Splits long urls across two log entries: a 9000-character url logs its first 4000
            // characters, then the remaining 5000 as one entry.
            if (url.toString().length > 4000) {
                val url1 = url.toString().substring(0,4000)
                val url2 = url.toString().substring(4000)
                Log.i("LISTENER willstartplayingurl", url1)
                Log.i("LISTENER willstartplayingurl", url2)
            } else {
                Log.i("LISTENER willstartplayingurl", url.toString())
            }
        }

        override fun onPlayHeadReport(
            adPodcastManager: AdPodcastManager,
            elapsedSec: Double,
            durationSec: Double
        ) {
            // Optional callback when player reports its elapsed and total duration time in seconds
        }

        override fun adBreakStarted(adPodcastManager: AdPodcastManager,adBaseManager: AdBaseManager) {
            Log.i("LISTENER adBreakStarted", "START")
            // adPlaying covers the whole break, not a single ad.
            adPlaying = true
        }

        override fun adBreakEnded(adPodcastManager: AdPodcastManager, adBaseManager: AdBaseManager) {
            Log.i("LISTENER adBreakEnded", "START")
            // The dialog is shown only for companion ads, so it is closed here if still open and
            // the placeholder image restored.
            if (dlg.isShowing) {
                dlg.dismiss()
                advImageView.visibility = View.VISIBLE
            }
            adPlaying = false
        }
    }

    /**
     * The companion and video listeners are attached to the dialog's views in initialize.
     */
    private val companionListener = PluginCompanionListener()
    private val interactivityListener = PluginInteractivityListener()
    /**
     * Handles per-ad events inside inserted breaks: it opens the companion dialog for ads that
     * carry a companion and closes it for ads that don't.
     */
    private val adBaseListener = object : AdBaseManagerListener {
        override fun onEventErrorReceived(adBaseManager: AdBaseManager, event: AdEvent, error: Error) {
            Log.i("LISTENER ERROR AdEvent: ", error.toString())
        }
        override fun onEventReceived(adBaseManager: AdBaseManager, event: AdEvent) {
            Log.i("LISTENER onEventReceived", event.type.toString())
            Log.i(
                "LISTENER onEventReceived hasCompanion",
                event.ad?.hasCompanion.toString()
            )
            Log.i("LISTENER onEventReceived id", event.ad?.id.toString())
            // Only the first-ad and initialized events change the dialog; every other event type
            // is just logged.
            if (event.type == AdEvent.Type.State.FirstAdWillInitialize
                || event.type == AdEvent.Type.State.Initialized
            ) {
                if (event.ad?.hasCompanion == true) {
                    // Ad with Companion received
                    if (!dlg.isShowing) {
                        dlg.show()
                        val duration = event.ad?.duration?.toInt()
                        if (duration != null) {
                            // The bar counts seconds. A 30-second ad gives max 30 and a 30000 ms
                            // timer ticking every 1000 ms, each tick adding 1. A null duration
                            // leaves the dialog shown with no progress timer.
                            progressBar.max = duration
                            progressBar.progress = 0

                            progressBarTimer = object : CountDownTimer(duration * 1000L, 1000) {
                                override fun onTick(millisUntilFinished: Long) {
                                    progressBar.progress = progressBar.progress + 1
                                }

                                override fun onFinish() {
                                    progressBarTimer.cancel()
                                }
                            }
                            progressBarTimer.start()
                        }
                    }
                } else {
                    // No companion
                    if (event.ad != null && !event.ad!!.hasCompanion && dlg.isShowing) {
                        dlg.dismiss()
                        advImageView.visibility = View.VISIBLE
                        progressBarTimer.cancel()
                    }
                }
            }
        }
    }

    private val videoListener = PluginVideoListener()
    private val videoPlayStateListener = PluginVideoPlayStateListener()
    /**
     * Follows the AdManager set in handleResponse. Completion, skip and error all clear adPlaying
     * and return to the content stream.
     */
    private val adManagerListener = object : AdManagerListener {
        override fun onEventReceived(adManager: AdManager, event: AdEvent) {
            when (event.type) {
                AdEvent.Type.State.Unknown -> println("onEventReceived Ad ${event.ad?.id} - in unknown state")

                AdEvent.Type.State.FirstAdWillInitialize -> println("onEventReceived Ad - first ad will initialize")
                AdEvent.Type.State.AllAdsCompleted -> {
                    adManagerState = AdManagerState.AllAdsCompleted
                    println("onEventReceived Ad - all ads completed")
                    if (dlg.isShowing) {
                        dlg.dismiss()
                        videoView.visibility = View.GONE
                        advImageView.visibility = View.VISIBLE
                    }
                    adPlaying = false
                    // Content that is neither a local file nor live goes back through
                    // adPodcastManager so ads can be inserted, and stop before play resets any
                    // earlier session. File and live streams load straight into the player, here
                    // 300 ms later through a Handler bound to the UI thread's looper.
                    cordova.activity.runOnUiThread{
                    if (!url.contains("file://") && !type.equals("live")) {
                        player!!.setSource(url)
                        adPodcastManager.stop()
                        adPodcastManager.play(Uri.parse(url))
                    }else{
                        Handler().postDelayed({
                            player!!.load(url)
                        }, 300)
                        }
                    }
                }
                AdEvent.Type.State.DidSkip -> {
                    println("onEventReceived Ad ${event.ad?.id} - did skip playing")
                    if (dlg.isShowing) {
                        dlg.dismiss()
                        videoView.visibility = View.GONE
                        advImageView.visibility = View.VISIBLE
                    }
                    adPlaying = false
                    cordova.activity.runOnUiThread{
                    // Same content resume as after all ads complete, except that live and file
                    // streams load at once with no delay.
                    if (!url.contains("file://") && !type.equals("live")) {
                        player!!.setSource(url)
                        adPodcastManager.stop()
                        adPodcastManager.play(Uri.parse(url))
                    }else{
                         player!!.load(url)
                    }
                    }
                }
                AdEvent.Type.State.AdUpdated -> println("onEventReceived Ad ${event.ad?.id} - ad updated")
                AdEvent.Type.State.Initialized -> {
                    println("onEventReceived Ad ${event.ad?.id} - initialized")

                    // Restarts the progress bar for each initialized video ad, using the same
                    // one-step-per-second scheme as the companion ads.
                    val duration = event.ad?.duration?.toInt()
                    if (duration != null) {
                        progressBar.max = duration
                        progressBar.progress = 0

                        progressBarTimer = object : CountDownTimer(duration * 1000L, 1000) {
                            override fun onTick(millisUntilFinished: Long) {
                                progressBar.progress = progressBar.progress + 1
                            }

                            override fun onFinish() {
                                progressBarTimer.cancel()
                            }
                        }
                        progressBarTimer.start()
                    }
                }
                AdEvent.Type.State.PreparingForPlay -> println("onEventReceived Ad ${event.ad?.id} - preparing for play")
                AdEvent.Type.State.ReadyForPlay -> {
                    // Besides completion, adManagerState tracks only the ready, playing, resumed
                    // and paused events.
                    adManagerState = AdManagerState.ReadyForPlay
                    println("onEventReceived Ad ${event.ad?.id} - ready for play")
                }
                AdEvent.Type.State.WillStartBuffering -> println("onEventReceived Ad ${event.ad?.id} - will start buffering")
                AdEvent.Type.State.DidFinishBuffering -> println("onEventReceived Ad ${event.ad?.id} - did finish buffering")
                AdEvent.Type.State.DidStartPlaying -> {
                    adManagerState = AdManagerState.Playing
                    println("onEventReceived Ad ${event.ad?.id} - did start playing")
                }
                AdEvent.Type.State.DidResumePlaying -> {
                    adManagerState = AdManagerState.Playing
                    println("onEventReceived Ad ${event.ad?.id} - did resume playing")
                }
                AdEvent.Type.State.DidPausePlaying -> {
                    adManagerState = AdManagerState.Paused
                    println("onEventReceived Ad ${event.ad?.id} - did pause playing")
                }
                AdEvent.Type.State.DidFinishPlaying -> println("onEventReceived Ad ${event.ad?.id} - did finish playing")
                AdEvent.Type.State.Completed -> println("onEventReceived Ad ${event.ad?.id} - completed")
                AdEvent.Type.State.NotUsed -> println("onEventReceived Ad ${event.ad?.id} - not used for playing")
                AdEvent.Type.Position.Start -> println("onEventReceived Ad ${event.ad?.id} - 0% start")
                AdEvent.Type.Position.FirstQuartile -> println("onEventReceived Ad ${event.ad?.id} - 25% first quartile")
                AdEvent.Type.Position.Midpoint -> println("onEventReceived Ad ${event.ad?.id} - 50% midpoint")
                AdEvent.Type.Position.ThirdQuartile -> println("onEventReceived Ad ${event.ad?.id} - 75% third quartile")
                AdEvent.Type.Position.Complete -> println("onEventReceived Ad ${event.ad?.id} - 100% complete")
            }
        }

        override fun onEventErrorReceived(adManager: AdManager, ad: AdData?, error: Error) {
            println("onEventReceived Error - ${error.message} for ad: ${ad?.id}")
            if (dlg.isShowing) {
                dlg.dismiss()
                videoView.visibility = View.GONE
            }
            adPlaying = false
            cordova.activity.runOnUiThread{
                if (!url.contains("file://") && !url.contains(".m3u8") && !url.contains("company.aac")) {
                    player!!.setSource(url)
                    adPodcastManager.stop()
                    adPodcastManager.play(Uri.parse(url))
                } else{
                     player!!.load(url)
                }
            }
        }
    }

    /**
     * Dispatches one JavaScript action and returns true once it is accepted; results arrive later
     * through the callback. Exceptions thrown directly in this method are answered with
     * JSON_EXCEPTION. Code inside runOnUiThread or threadPool blocks runs after this returns, so
     * this try does not cover it.
     */
    @SuppressLint("LogNotTimber")
    override fun execute(
            action: String,
            data: JSONArray,
            callbackContext: CallbackContext
    ): Boolean {
        try {
            when (action) {

                "close" -> {
                    // Returns false before any UI work when initialize has not created a player.
                    player ?: return false
                    cordova.activity.runOnUiThread {
                        player!!.close()
                        CallbackResponse(callbackContext).send(PluginResult.Status.OK, false)
                    }
                    return true
                }

                "playPause" -> {
                    player ?: return false
                    cordova.activity.runOnUiThread {
                        player!!.playPause()
                        CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, true)
                    }
                    return true
                }

                "play" -> {
                    player ?: return false
                    cordova.activity.runOnUiThread {
                        player!!.play()
                        CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, true)
                    }
                    return true
                }

                "pause" -> {
                    player ?: return false
                    cordova.activity.runOnUiThread {
                        player!!.pause()
                        CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, true)
                    }
                    return true
                }

                "stop" -> {
                    player ?: return false
                    cordova.activity.runOnUiThread {
                        player!!.stop()
                        CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, true)
                    }
                    return true
                }

                "seekBy" -> {
                    player ?: return false
                    // A missing or non-numeric offset becomes 0.
                    val offset = data.optLong(0, 0);
                    cordova.activity.runOnUiThread {
                        val obj = player!!.seekBy(offset)
                        CallbackResponse(callbackContext).send(PluginResult.Status.OK, obj, true)
                    }
                    return true
                }

                "getDuration" -> {
                    player ?: return false
                    cordova.activity.runOnUiThread {
                        val dur = player!!.duration
                        val obj = JSONObject()
                        obj.put("dur", dur)
                        CallbackResponse(callbackContext).send(PluginResult.Status.OK, obj, true)
                    }
                    return true
                }

                "seekTo" -> {
                    player ?: return false
                    val pos = data.optDouble(0)
                    // Outside ads, the seek runs on the UI thread and no callback is sent. During
                    // ads, the position, plugin and callback go to PluginExecuteRunnable, posted
                    // through a Handler on the calling thread.
                    if (!adPlaying) {
                        cordova.activity.runOnUiThread {
                            player!!.seekTo(pos)
                        }
                    } else {

                        val handler = Handler()

                        handler.post(PluginExecuteRunnable(handler, this@Plugin, pos, callbackContext))
                    }
                    return true
                }

                "subTitleOff" -> {
                    player ?: return false
                    cordova.activity.runOnUiThread {
                        player!!.subTitleOff()
                        CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, true)
                    }
                    return true
                }

                "getCurrentPosition" -> {
                    player ?: return false
                    cordova.activity.runOnUiThread {
                        // pos is divided by 1000 before it is sent, while dur goes out as the
                        // player reports it; adPlaying tells the page whether an ad is running.
                        val pos = player!!.currentPosition
                        val dur = player!!.duration
                        val st = player!!.status();
                        val obj = JSONObject()
                        obj.put("adPlaying", adPlaying)
                        obj.put("pos", pos / 1000)
                        obj.put("dur", dur)
                        obj.put("status", st)
                        CallbackResponse(callbackContext).send(PluginResult.Status.OK, obj, true)
                    }
                    return true
                }

                "getState" -> {
                    player ?: return false
                    // Runs on Cordova's thread pool rather than the UI thread, and sends nothing
                    // when status() returns null.
                    cordova.threadPool.execute{
                        val st = player!!.status();
                        val obj = JSONObject()
                        obj.put("status", st)
                        if (st != null) {
                            CallbackResponse(callbackContext).send(PluginResult.Status.OK, obj, true)
                        }
                    }
                    return true
                }

                "initialize" -> {
                    cordova.activity.runOnUiThread {
                        // Expects an options object with string values for server, endpoint,
                        // zoneId and videoZoneId. A missing key or non-string value throws inside
                        // this UI block, after execute has already returned true.
                        val obj = data.optJSONObject(0);
                        AdswizzSDK.initialize(cordova.context);
                        AdswizzSDK.setAfrConfig(AfrConfig(AdswizzAdRequest.HttpProtocol.HTTPS, obj["server"] as String, obj["endpoint"] as String, obj["zoneId"] as String))

                        SERVER_URL = obj["server"] as String
                        ZONE_ID = obj["zoneId"] as String
                        VIDEO_ZONE_ID = obj["videoZoneId"] as String
                        // Arms the first setStream to skip its ads; see handleResponse.
                        liveAutoPlay = true
                        val options = AdCompanionOptions()
                        options.setPreferredResourceType(AdCompanionResourceType.FIRST_RESOURCE_AVAILABLE)
                        AdswizzSDK.setAdCompanionOptions(options)

                        val configuration = Configuration(obj)

                        // One player serves as the content player and as the ad player given to
                        // the podcast manager and, later, to each AdManager.
                        player = Player(configuration, cordova.activity, callbackContext, webView, cordova.context)

                        val adPodcastManagerSettings = AdPodcastManagerSettings.Builder()
                                .adPlayerInstance(player!!)
                                .build()
                        adPodcastManager = AdswizzAdPodcastManager(adPodcastManagerSettings)
                        adPodcastManager.addListener(podcastListener)



                        // This code already runs on the UI thread, so the block runs immediately
                        // and the dialog exists before the callback below is sent.
                        cordova.activity!!.runOnUiThread {
                            dlgB = AlertDialog.Builder(cordova.activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                            val packageName = cordova.activity.application.packageName
                            val resources = cordova.activity.application.resources
                            // The banner layout and companion view are looked up by name at
                            // runtime, while the video view, progress bar and image come from
                            // generated R ids.
                            val customViewId = resources.getIdentifier("companion_banner", "layout", packageName)
                            val inflater = cordova.activity.layoutInflater
                            customView = inflater.inflate(customViewId, null)

                            val companionViewId = resources.getIdentifier("companionView", "id", packageName)
                            val companionView = customView.findViewById<AdCompanionView>(companionViewId)

                            videoView =
                                customView.findViewById<AdVideoView>(R.id.adVideoView)
                            progressBar = customView.findViewById<SeekBar>(R.id.progressBar)
                            advImageView = customView.findViewById<ImageView>(R.id.advImageView)

                            companionView.setListener(companionListener)

                            videoView.setListener(videoListener)
                            videoView.setPlayStateListener(videoPlayStateListener)

                            dlg = dlgB.create()
                            // Swallows the back-key release so back can't close the ad dialog;
                            // other keys keep their default handling.
                            dlg.setOnKeyListener { dialog, keyCode, event ->
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                    return@setOnKeyListener true
                                }
                                false
                            }

                            // Consumes every touch so the user can't drag the ad progress bar.
                            progressBar.setOnTouchListener { view, motionEvent -> true }
                            val window = dlg.getWindow()
                            window?.setBackgroundDrawableResource(R.drawable.no_border_dialog)

                            val metrics = resources.displayMetrics
                            val height = metrics.heightPixels
                            // Frames a band around the screen's middle. With a 1920 px height and
                            // density 3, marginTop = 960 - 600 = 360 px and marginBottom = 960 -
                            // 720 = 240 px, leaving 1320 px for the view.
                            val marginTop = (height / 2  - 200 * metrics.density).toInt()
                            val marginBottom = (height / 2  - 240 * metrics.density).toInt()
                            dlg.setView(customView,0,marginTop,0,marginBottom)

                            dlg.setCanceledOnTouchOutside(false)

                        }
                        CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, true)
                    }
                    return true
                }

                "setStream" -> {
                    player ?: return false
                    // url and type are stored before the request, so every later resume path plays
                    // this stream.
                    val obj = data.optJSONObject(0);
                    url = obj["url"] as String
                    type = obj["type"] as String

                    // Resets the player's ready-to-seek flag before the new stream loads.
                    player!!.setReadyToSeek(false)

                    // Requests ads for the video zone. The response goes to handleResponse, then
                    // OK is sent and the connection is cancelled, so the page gets its answer only
                    // after the ad decision.
                    AdswizzAdRequest.Builder()
                            .withServer(SERVER_URL)
                            .withZones(setOf(AdswizzAdZone(VIDEO_ZONE_ID)))
                            .build {
                                adRequestConnection = AdRequestConnection(it)
                                adRequestConnection?.requestAds { adManager, error ->
                                    handleResponse(error, adManager)
                                    CallbackResponse(callbackContext).send(PluginResult.Status.OK, true)
                                    adRequestConnection?.cancelAll()
                                }
                            }
                    return true
                }

                "playbackRate" -> {
                    player ?: return false
                    val pr = data.optDouble(0)
                    cordova.activity.runOnUiThread {
                        player!!.playbackRate(pr.toFloat())
                        CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, true)
                    }
                    return true
                }

                "hideController" -> {
                    player ?: return false
                    cordova.activity.runOnUiThread {
                        player!!.hideController()
                        CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, true)
                    }
                    return true
                }

                "timer_pause" -> {
                    Log.i("timer_pause", "timer_pause")
                    pauseCountdown(callbackContext)
                    return true
                }

                "timer_start" -> {
                    Log.i("timer_start", "timer_start")
                    // A first argument of 0 resumes from the stored remaining time, and any other
                    // integer starts a fresh countdown of that many seconds. A non-Int value
                    // throws ClassCastException, which is answered as JSON_EXCEPTION.
                    if(data.get(0) == 0){
                        resumeCountdown(callbackContext)
                    }else{
                        startCountdown(data.get(0) as Int, callbackContext)
                    }
                    return true
                }

                "timer_stop" -> {
                    Log.i("timer_stop", "timer_stop")
                    stopCountdown(callbackContext)
                    return true
                }

                else -> {
                    // Unknown action names are answered with INVALID_ACTION.
                    CallbackResponse(callbackContext).send(
                            PluginResult.Status.INVALID_ACTION,
                            false
                    )
                    return false
                }
            }
        } catch (e: Exception) {
            CallbackResponse(callbackContext).send(PluginResult.Status.JSON_EXCEPTION, false)
        }
        return false
    }

    /**
     * The player, the timers and the dialog are released with the plugin.
     */
    override fun onDestroy() {
        player?.close()
        countDownTimer?.cancel()
        // The lateinit checks skip the progress timer and dialog when initialize or an ad never
        // assigned them, since reading them unset would throw.
        if (::progressBarTimer.isInitialized) progressBarTimer.cancel()
        if (::dlg.isInitialized) dlg.dismiss()
    }

    /**
     * Cancels any running countdown first so that only one fires. onStart is sent right away and
     * onFinish when time runs out, and each tick stores millisUntilFinished into remainingTime for
     * pause and resume.
     */
    private fun startCountdown(durationInSeconds: Int, callbackContext: CallbackContext) {
        remainingTime = durationInSeconds*1000L
        countDownTimer?.cancel()

        countDownTimer = object : CountDownTimer(remainingTime, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    remainingTime = millisUntilFinished
                }
                override fun onFinish() {
                    val obj = JSONObject()
                    obj.put("type", "onFinish")
                    CallbackResponse(callbackContext).send(PluginResult.Status.OK, obj, true)
                }
            }
        countDownTimer?.start()
        val obj = JSONObject()
        obj.put("type", "onStart")
        CallbackResponse(callbackContext).send(PluginResult.Status.OK, obj, true)
    }

    private fun pauseCountdown(callbackContext: CallbackContext) {
        isPaused = true
        // Cancelling leaves remainingTime as of the last tick, so a resume continues from there.
        countDownTimer?.cancel()
        callbackContext.success()
    }

    private fun resumeCountdown(callbackContext: CallbackContext) {
        isPaused = false
        // Resumes in whole seconds only: 12,400 ms left restarts a 12-second timer, and less than
        // 1000 ms left restarts at 0, which finishes at once.
        startCountdown((remainingTime / 1000).toInt(), callbackContext) // Restart timer with remaining time
    }

    private fun stopCountdown(callbackContext: CallbackContext) {
        // Unlike pause, this leaves isPaused as it is; remainingTime keeps its last value.
        countDownTimer?.cancel()
        callbackContext.success()
    }

    /**
     * Chooses between ads and content for the stream from setStream. Content starts directly when
     * the request failed, returned no ads, or liveAutoPlay is armed. Otherwise the dialog opens
     * with the video view, adPlaying is set, and the returned AdManager plays the ads with the
     * player as its ad player, reporting through adManagerListener.
     */
    fun handleResponse(error: Error?, adM: AdManager?) {
            if (error != null || adM!!.ads.size == 0 || liveAutoPlay) {
                if (dlg.isShowing) {
                    dlg.dismiss()
                    videoView.visibility = View.GONE
                }
                cordova.activity.runOnUiThread {
                    if (!url.contains("file://") && !type.equals("live")) {
                        player!!.setSource(url)
                        adPodcastManager.stop()
                        Log.i("play",url)
                        adPodcastManager.play(Uri.parse(url))
                    }else{
                        player!!.load(url)
                    }
                    // Disarms the skip set by initialize, so later streams can get ads.
                    if(liveAutoPlay){
                        liveAutoPlay = false
                    }
                }
            } else {
                adPlaying = true
                dlg.show()
                videoView.visibility = View.VISIBLE
                advImageView.visibility = View.GONE
                adManager = adM

                if (adManager != null) {
                    // The same player instance plays the video ads, and adManagerListener brings
                    // the content back when they finish.
                    val adManagerSettings = AdManagerSettings.Builder().videoViewId(1)
                    adManager!!.setAdManagerSettings(
                        adManagerSettings.adPlayerInstance(
                            player!!
                        ).build()
                    )
                }

                // The listener is attached before prepare and play, so the events those calls
                // trigger reach it.
                adManager?.setListener(adManagerListener)

                adManager?.prepare()
                adManager?.play()

        }
    }
}
