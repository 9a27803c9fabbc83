/*
 * Plays the JSON steps from the file named by the calls property through a fresh Host.
 */
package co.brironex.cordova.plugin.exoplayer

import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

/** Runs the calls file named by -Dcalls (example/calls.json by default) through the Host. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // Routes android.util.Log output to stdout, interleaved with the Host's printed results.
        ShadowLog.stream = System.out
        Host().run(JSONArray(File(System.getProperty("calls")).readText()))
    }
}
