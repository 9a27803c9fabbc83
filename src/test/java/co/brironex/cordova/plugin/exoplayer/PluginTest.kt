/*
 * Drives the plugin end to end through Host. Each test gets a fresh Host, calls actions by name,
 * and checks both the results sent to each callback id and shared ad and UI state such as
 * adPlaying, dlg and progressBar. Time moves only with host.pass, so timings in the asserts are
 * looper milliseconds. Streams are silent WAV files, made once per length. Ads come from
 * AdswizzSDK.adsServed, which serve sets before the call that should request them.
 */
package co.brironex.cordova.plugin.exoplayer

import android.view.View
import android.widget.MediaController
import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent
import com.adswizz.common.AdPlayer
import com.adswizz.core.podcast.AdswizzAdPodcastManager
import com.adswizz.sdk.AdswizzSDK
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    private lateinit var host: Host
    /**
     * Looked up on each use; player throws until the plugin has made one.
     */
    private val plugin get() = host.pluginManager.getPlugin("ExoPlayer") as Plugin
    private val player get() = plugin.player!!

    companion object {
        /**
         * Shared by every test in the run, so each length's file is written once.
         */
        private val wavs = mutableMapOf<Int, String>()
    }

    @Before
    fun setUp() {
        // Neither lives in Host, so without this reset a previous test's values would carry over.
        AdswizzSDK.adsServed = emptyList()
        adPlaying = false
        host = Host()
    }

    /** A silent WAV of that many seconds, made once; answers its path. */
    private fun wav(seconds: Int) = wavs.getOrPut(seconds) {
        // wav(1000) gives 16,000,000 data bytes and a RIFF size of 16,000,036. The zero samples
        // are silence, and ExoPlayer reports the length as 1000000 ms.
        val data = 8000 * 2 * seconds
        val file = File.createTempFile("stream", ".wav").apply { deleteOnExit() }
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        file.writeBytes(header.array() + ByteArray(data))
        file.path
    }

    private fun initialize() = host.exec("initialize", JSONArray("""[{"server": "ads.test", "endpoint": "/afr", "zoneId": "1", "videoZoneId": "2"}]"""))

    private fun stream(url: String, type: String) = host.exec("setStream", JSONArray().put(JSONObject().put("url", url).put("type", type)))

    private fun results(id: String) = host.results.filter { it.first == id }.map { it.second }

    /**
     * single() throws unless the call got exactly one result.
     */
    private fun answer(id: String) = results(id).single()

    private fun json(id: String) = JSONObject(answer(id).message)

    /** Sends a call that pauses, then lets ExoPlayer's real thread catch up until the stream is paused. */
    private fun pause(action: String = "pause"): String {
        val id = host.exec(action)
        // At most 5 s of looper time in 100 ms passes; once PAUSED, the remaining iterations do
        // nothing.
        repeat(50) { if (player.status() != AdPlayer.Status.PAUSED) host.pass(100) }
        return id
    }

    private fun serve(vararg durations: Int) {
        // serve(2) serves one 2 s ad with id ad0; serve() serves none.
        AdswizzSDK.adsServed = durations.mapIndexed { i, d -> AdData("ad$i", d.toDouble(), true) }
    }

    @Test
    fun initializeMakesThePlayerAndTheCompanionDialog() {
        val result = answer(initialize())
        assertEquals(PluginResult.Status.NO_RESULT.ordinal, result.status)
        assertTrue(result.keepCallback)
        assertNull(player.status())
        assertFalse(dlg.isShowing)
        assertEquals(View.VISIBLE, advImageView.visibility)
    }

    @Test
    fun aPodcastPlaysThroughThePodcastManager() {
        initialize()
        val path = wav(1000)
        assertEquals(PluginResult.Status.OK.ordinal, answer(stream(path, "podcast")).status)
        host.pass(300)
        assertEquals(path, player.source)
        // getDuration answers dur in milliseconds: 1000 s is 1000000.
        assertEquals(1000000L, json(host.exec("getDuration")).getLong("dur"))
        assertNotNull(player.status())

        serve(2)
        // With ads now served, the next stream starts an ad break at once.
        stream("file://" + path, "live")
        assertTrue(adPlaying)
    }

    @Test
    fun theFirstStreamPlaysWithoutAdsAndTheNextAfterItsAdBreak() {
        initialize()
        serve(2)
        // Ads are served, yet this first stream plays without a break.
        stream("file://" + wav(1000), "live")
        host.pass(300)
        assertFalse(dlg.isShowing)
        assertEquals(1000000L, player.duration)

        stream("file://" + wav(500), "live")
        assertTrue(dlg.isShowing)
        assertTrue(adPlaying)
        assertEquals(View.VISIBLE, videoView.visibility)
        assertEquals(View.GONE, advImageView.visibility)
        // The max matches the 2 s ad's duration.
        assertEquals(2, progressBar.max)
        host.pass(1500)
        assertEquals(2, progressBar.progress)
        assertEquals(AdManagerState.Playing, adManagerState)

        // Now 2400 ms in, past the 2000 ms that the break's only ad lasts.
        host.pass(900)
        assertFalse(dlg.isShowing)
        assertFalse(adPlaying)
        assertEquals(AdManagerState.AllAdsCompleted, adManagerState)
        assertEquals(View.GONE, videoView.visibility)
        assertEquals(View.VISIBLE, advImageView.visibility)
        // Another 500 ms lets the following 500 s stream load.
        host.pass(500)
        assertEquals(500000L, player.duration)
    }

    @Test
    fun aSkippedAdOrAnAdErrorStartsTheStream() {
        initialize()
        stream("file://" + wav(1000), "live")
        // Two ways to end a break early, each tried on a 30 s ad that would outlast the 300 ms
        // wait.
        for (end in listOf<(com.ad.core.adManager.AdManager) -> Unit>(
            { it.managerListener!!.onEventReceived(it, AdEvent(AdEvent.Type.State.DidSkip, it.ads[0])) },
            { it.managerListener!!.onEventErrorReceived(it, it.ads[0], Error("bad VAST")) }
        )) {
            val path = wav(400)
            serve(30)
            stream(path, "podcast")
            assertTrue(dlg.isShowing)
            // Emptied before the break ends, so any ad request made afterwards finds none.
            serve()
            end(adManager!!)
            host.pass(300)
            assertFalse(dlg.isShowing)
            assertFalse(adPlaying)
            assertEquals(path, player.source)
        }
    }

    @Test
    fun aPodcastAdBreakShowsTheCompanionDialog() {
        initialize()
        serve(3)
        stream(wav(400), "podcast")
        host.pass(1000)
        assertTrue(dlg.isShowing)
        assertTrue(adPlaying)
        assertEquals(3, progressBar.max)
        // At 1000 ms the 3 s break is still on; by 3500 ms in all it has ended and the 400 s
        // stream has loaded.
        host.pass(2500)
        assertFalse(dlg.isShowing)
        assertFalse(adPlaying)
        assertEquals(400000L, player.duration)
    }

    @Test
    fun transportDrivesThePlayer() {
        initialize()
        stream("file://" + wav(1000), "live")
        host.pass(300)
        val status = { json(host.exec("getState")).getString("status") }
        assertEquals(PluginResult.Status.NO_RESULT.ordinal, answer(pause()).status)
        assertEquals("PAUSED", status())
        host.exec("play")
        assertNotEquals("PAUSED", status())
        pause("playPause")
        assertEquals("PAUSED", status())
        host.exec("stop")
        // stop leaves status PAUSED and the player IDLE. playPause then sees playWhenReady false,
        // so play() prepares again and status reads BUFFERING.
        host.exec("playPause")
        assertEquals("BUFFERING", status())
        val close = answer(host.exec("close"))
        assertEquals(PluginResult.Status.OK.ordinal, close.status)
        assertFalse(close.keepCallback)
    }

    @Test
    fun seekingMovesThePositionAndWaitsForTheAdBreak() {
        initialize()
        stream("file://" + wav(1000), "live")
        pause()
        // Paused near 0: -900000 ms clamps to 0, then +600000 ms lands on 600 s.
        assertEquals(0, json(host.exec("seekBy", JSONArray("[-900000]"))).getInt("pos"))
        assertEquals(600, json(host.exec("seekBy", JSONArray("[600000]"))).getInt("pos"))

        serve(2)
        stream("file://" + wav(1000), "live")
        // Sent during the 2 s break, so the seek waits until the break is over and the new stream
        // is ready.
        host.exec("seekTo", JSONArray("[900]"))
        host.pass(1000)
        // At 1000 ms the seek is still waiting, and the old stream's paused position, 600 s, is
        // reported.
        assertEquals(600, json(host.exec("getCurrentPosition")).getInt("pos"))
        host.pass(1800)
        assertTrue(json(host.exec("getCurrentPosition")).getInt("pos") >= 900)
    }

    @Test
    fun anUnreachableStreamFailsAndIgnoresSeeks() {
        initialize()
        // The stream never becomes ready, so the early seek is dropped and, within 5 s, status
        // turns FAILED.
        stream("http://127.0.0.1:9/x.mp3", "podcast")
        host.exec("seekTo", JSONArray("[5]"))
        assertEquals(0L, player.currentPosition)
        host.pass(5000)
        assertEquals("FAILED", json(host.exec("getState")).getString("status"))
    }

    @Test
    fun getStateAnswersNothingBeforeAStreamAndQueriesReportTheStream() {
        initialize()
        // Before any stream, getState sends no result at all, not even NO_RESULT.
        assertTrue(results(host.exec("getState")).isEmpty())
        stream("file://" + wav(1000), "live")
        pause()
        host.exec("seekTo", JSONArray("[65]"))
        val position = json(host.exec("getCurrentPosition"))
        assertFalse(position.getBoolean("adPlaying"))
        // Seeks take seconds and pos answers seconds, while dur stays in milliseconds.
        assertEquals(65, position.getInt("pos"))
        assertEquals(1000000L, position.getLong("dur"))
        // The seek may start a rebuffer, so either status is accepted.
        assertTrue(position.getString("status") in listOf("PAUSED", "BUFFERING"))
    }

    @Test
    fun playbackOptionsReachExoPlayer() {
        initialize()
        stream("file://" + wav(1000), "live")
        // Reads Player's private fields by name, so renaming exoPlayer or controller breaks this
        // test.
        val field = { name: String -> Player::class.java.getDeclaredField(name).apply { isAccessible = true }.get(player) }
        val exoPlayer = field("exoPlayer") as ExoPlayer
        assertTrue((field("controller") as MediaController).isShowing)
        for (call in listOf(host.exec("playbackRate", JSONArray("[1.5]")), host.exec("subTitleOff"), host.exec("hideController")))
            assertEquals(PluginResult.Status.NO_RESULT.ordinal, answer(call).status)
        assertEquals(1.5f, exoPlayer.playbackParameters.speed)
        assertTrue(C.TRACK_TYPE_TEXT in exoPlayer.trackSelectionParameters.disabledTrackTypes)
        assertFalse((field("controller") as MediaController).isShowing)
    }

    @Test
    fun theSleepTimerFinishesAndResumesFromTheTimeLeft() {
        val id = host.exec("timer_start", JSONArray("[3]"))
        assertEquals("onStart", json(id).getString("type"))
        host.pass(1500)
        assertEquals(PluginResult.Status.OK.ordinal, answer(host.exec("timer_pause")).status)
        host.pass(3000)
        // Sent after timer_pause; this new id gets the onFinish, between 1.9 s and 2.1 s after the
        // call.
        val resumed = host.exec("timer_start", JSONArray("[0]"))
        host.pass(1900)
        assertEquals(1, results(resumed).size)
        host.pass(200)
        assertEquals("onFinish", JSONObject(results(resumed).last().message).getString("type"))
        assertEquals(PluginResult.Status.OK.ordinal, answer(host.exec("timer_stop")).status)
        // The first call's callback only ever got its onStart; the finish went to the later call.
        assertEquals(1, results(id).size)

        val first = host.exec("timer_start", JSONArray("[1]"))
        // A second start within the first one's 1 s; by 1.5 s the first has still sent only
        // onStart.
        host.exec("timer_start", JSONArray("[3]"))
        host.pass(1500)
        assertEquals(1, results(first).size)
    }

    @Test
    fun podcastErrorsReloadOnlyForTheTwoGivenTexts() {
        initialize()
        val path = wav(1000)
        stream(path, "podcast")
        host.pass(300)
        pause()
        val podcasts = adPodcastManager as AdswizzAdPodcastManager
        // Calls onError on every listener the podcast manager holds, as a player error would.
        val error = { text: String -> podcasts.listeners.forEach { it.onError(podcasts, Error(text)) } }
        error("error fetching sessionId Fetch Session Id failed: Response is missing 'listeningSessionID' query parameter or 'Set-Cookie' header")
        host.pass(0)
        // The full session-id text makes the plugin reload, so after one looper pass the status
        // has left PAUSED.
        assertNotEquals(AdPlayer.Status.PAUSED, player.status())
        error("error fetching sessionId")
        // The shorter text does not reload, and status reads FAILED straight away.
        assertEquals(AdPlayer.Status.FAILED, player.status())
    }

    @Test
    fun wrongCallsAreRefused() {
        // Before initialize even a known action gets INVALID_ACTION. JSON_EXCEPTION marks args
        // that lack a field or have the wrong type.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal, answer(host.exec("play")).status)
        initialize()
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal, answer(host.exec("rewind")).status)
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal, answer(host.exec("setStream", JSONArray("""[{"type": "live"}]"""))).status)
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal, answer(host.exec("timer_start", JSONArray("""["ten"]"""))).status)
    }
}
