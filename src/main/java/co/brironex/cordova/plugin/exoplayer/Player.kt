/*
 * Wraps one ExoPlayer and a MediaController anchored to the web view, and serves as the AdPlayer
 * through which the ad SDK loads content. A listener maps ExoPlayer's playback state to an
 * AdPlayer.Status after each batch of events, turns the first ready state after load into
 * readiness to seek, and forwards playback errors to the listener the SDK sets. The
 * MediaController drives the same player through its control callbacks. setSource only records the
 * URL; load is what plays it.
 */
package co.brironex.cordova.plugin.exoplayer

import android.app.Activity
import android.content.Context
import android.widget.MediaController
import com.adswizz.common.AdPlayer
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaWebView
import org.json.JSONObject
import com.google.android.exoplayer2.Player as ExoPlayerInterface

/**
 * The options that "initialize" was given.
 */
class Configuration(val options: JSONObject)

/**
 * Plays the plugin's streams on ExoPlayer, and is the ad SDK's AdPlayer for podcasts. ExoPlayer is made and
 * used on the main thread; status is kept in a field that ExoPlayer's events update there, so that getState
 * can read it from a pool thread. Seeking is ready once a source that was loaded is ready, not when the stream
 * before it is. Times are in milliseconds, but seekTo takes seconds.
 */
class Player(
    configuration: Configuration,
    activity: Activity,
    callbackContext: CallbackContext,
    webView: CordovaWebView,
    context: Context
) : AdPlayer {
    private val exoPlayer = ExoPlayer.Builder(context).build()
    private val controller = MediaController(activity)
    private var url: String? = null
    @Volatile private var status: AdPlayer.Status? = null
    /**
     * load does not clear this, so seeks are held until the new source is ready only if
     * setReadyToSeek(false) came first.
     */
    private var readyToSeek = false
    private var newSource = false
    private var errorListener: ((Error) -> Unit)? = null

    val source get() = url
    val isReadyToSeek get() = readyToSeek
    /**
     * ExoPlayer reports C.TIME_UNSET until the length is known, which is answered as 0; a 1000 s
     * stream gives 1000000.
     */
    val duration: Long get() = exoPlayer.duration.takeIf { it != C.TIME_UNSET } ?: 0L
    val currentPosition: Long get() = exoPlayer.currentPosition

    init {
        exoPlayer.addListener(object : ExoPlayerInterface.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Only the first ready state after load counts; later ones, such as after
                // rebuffering, leave readyToSeek alone.
                if (state == ExoPlayerInterface.STATE_READY && newSource) {
                    readyToSeek = true
                    newSource = false
                }
            }

            override fun onEvents(player: ExoPlayerInterface, events: ExoPlayerInterface.Events) {
                // Runs after the batch's other callbacks. IDLE, which follows stop and errors,
                // keeps the last status, so a FAILED set by onPlayerError survives; READY with
                // playWhenReady false reads as PAUSED.
                status = when (player.playbackState) {
                    ExoPlayerInterface.STATE_BUFFERING -> AdPlayer.Status.BUFFERING
                    ExoPlayerInterface.STATE_READY -> if (player.playWhenReady) AdPlayer.Status.PLAYING else AdPlayer.Status.PAUSED
                    ExoPlayerInterface.STATE_ENDED -> AdPlayer.Status.FINISHED
                    else -> status
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                status = AdPlayer.Status.FAILED
                errorListener?.invoke(Error(error.message, error))
            }
        })
        controller.setMediaPlayer(object : MediaController.MediaPlayerControl {
            override fun start() = play()
            // Qualified, because an unqualified pause() here would call this control's own pause.
            override fun pause() = this@Player.pause()
            override fun getDuration() = this@Player.duration.toInt()
            override fun getCurrentPosition() = this@Player.currentPosition.toInt()
            // Takes milliseconds and goes straight to ExoPlayer, bypassing the readyToSeek check
            // in seekTo(Double).
            override fun seekTo(pos: Int) = exoPlayer.seekTo(pos.toLong())
            override fun isPlaying() = exoPlayer.isPlaying
            override fun getBufferPercentage() = exoPlayer.bufferedPercentage
            override fun canPause() = true
            override fun canSeekBackward() = true
            override fun canSeekForward() = true
            override fun getAudioSessionId() = exoPlayer.audioSessionId
        })
        controller.setAnchorView(webView.view)
    }

    override fun load(url: String) {
        // Set before the new item is prepared, so its first READY sets readyToSeek.
        newSource = true
        exoPlayer.setMediaItem(MediaItem.fromUri(url))
        exoPlayer.prepare()
        exoPlayer.play()
        // A timeout of 0 keeps the controller showing until hideController or close.
        controller.show(0)
    }

    override fun play() {
        // After stop the player is IDLE and must be prepared again before play can restart the
        // kept item.
        if (exoPlayer.playbackState == ExoPlayerInterface.STATE_IDLE) exoPlayer.prepare()
        exoPlayer.play()
    }

    override fun setErrorListener(listener: (Error) -> Unit) {
        errorListener = listener
    }

    fun setSource(url: String) {
        this.url = url
    }

    fun pause() = exoPlayer.pause()

    /**
     * Decided by playWhenReady, not isPlaying, so a call made while buffering pauses.
     */
    fun playPause() = if (exoPlayer.playWhenReady) pause() else play()

    fun stop() = exoPlayer.stop()

    fun close() {
        controller.hide()
        exoPlayer.release()
    }

    /** Seeks by ms from the current position, not before 0, and answers the new position in seconds. */
    fun seekBy(ms: Long): JSONObject {
        // Clamped at 0, so seeking -900000 from 0 goes to 0. The position read right after already
        // reflects the seek, and 600000 ms answers pos 600 by integer division.
        exoPlayer.seekTo(maxOf(0L, exoPlayer.currentPosition + ms))
        return JSONObject().put("pos", exoPlayer.currentPosition / 1000)
    }

    /** pos is in seconds; it is ignored until the stream is ready. */
    fun seekTo(pos: Double) {
        // A seek made before ready is dropped, not queued; 65.0 seeks to 65000 ms.
        if (readyToSeek) exoPlayer.seekTo((pos * 1000).toLong())
    }

    fun setReadyToSeek(ready: Boolean) {
        readyToSeek = ready
    }

    fun status() = status

    fun setStatus(status: AdPlayer.Status) {
        this.status = status
    }

    fun playbackRate(rate: Float) = exoPlayer.setPlaybackSpeed(rate)

    fun subTitleOff() {
        exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
    }

    fun hideController() = controller.hide()
}
