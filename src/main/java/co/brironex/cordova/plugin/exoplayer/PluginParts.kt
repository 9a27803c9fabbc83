/*
 * Helpers the plugin hands to Cordova and the ad SDK. CallbackResponse sets keepCallback on each
 * result before sending it. PluginExecuteRunnable defers a seekTo by reposting itself on a
 * Handler. Four listener classes implement the ad views' and the SDK's listener interfaces without
 * overrides.
 */
package co.brironex.cordova.plugin.exoplayer

import android.os.Handler
import com.ad.core.companion.AdCompanionView
import com.ad.core.video.AdVideoView
import com.adswizz.sdk.AdswizzSDK
import org.apache.cordova.CallbackContext
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends one PluginResult, with or without a JSON message, through the CallbackContext.
 */
class CallbackResponse(private val callbackContext: CallbackContext) {
    fun send(status: PluginResult.Status, keepCallback: Boolean) = send(PluginResult(status), keepCallback)

    fun send(status: PluginResult.Status, obj: JSONObject, keepCallback: Boolean) = send(PluginResult(status, obj), keepCallback)

    private fun send(result: PluginResult, keepCallback: Boolean) {
        // True leaves the JavaScript callback open for further results; false ends it.
        result.keepCallback = keepCallback
        callbackContext.sendPluginResult(result)
    }
}

/**
 * A seekTo that arrived during an ad: it waits on the handler while adPlaying, and until the stream that
 * follows the ads is ready to seek, then runs the seekTo action.
 */
class PluginExecuteRunnable(
    private val handler: Handler,
    private val plugin: Plugin,
    private val pos: Double,
    private val callbackContext: CallbackContext
) : Runnable {
    override fun run() {
        // Rechecks every 250 ms. With no player the check gives null rather than false, so the
        // seek runs at once.
        if (adPlaying || plugin.player?.isReadyToSeek == false) {
            handler.postDelayed(this, 250)
        } else {
            // Re-enters execute with a one-element args array and the original callback context.
            plugin.execute("seekTo", JSONArray(listOf(pos)), callbackContext)
        }
    }
}

class PluginCompanionListener : AdCompanionView.Listener

class PluginInteractivityListener : AdswizzSDK.InteractivityListener

class PluginVideoListener : AdVideoView.Listener

class PluginVideoPlayStateListener : AdVideoView.PlayStateListener
