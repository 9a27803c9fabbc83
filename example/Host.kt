/*
 * Hosts the ExoPlayer plugin as a Cordova app would: a Robolectric activity, a proxy
 * CordovaWebView that records and prints every result, and a PluginManager built from config.xml's
 * plugin entries. exec sends one call, then drains Cordova's thread pool and the main-looper tasks
 * already due, so results sent without delay are in results when it returns. pass advances virtual
 * time for delayed ones, and run plays a list of steps through both.
 */
package co.brironex.cordova.plugin.exoplayer

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.ad.core.adBaseManager.AdData
import com.adswizz.sdk.AdswizzSDK
import org.apache.cordova.ConfigXmlParser
import org.apache.cordova.CordovaInterfaceImpl
import org.apache.cordova.CordovaWebView
import org.apache.cordova.PluginManager
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor

/**
 * Does the Cordova host's part under Robolectric, the Android host: finds the plugin through res/xml/config.xml
 * with Cordova's ConfigXmlParser, and sends calls through Cordova's PluginManager, printing every result.
 * Steps are [action, args]; ["wait", ms] lets that much of the main looper's time pass, and
 * ["ads", [{"id", "duration", "hasCompanion"}, ...]] sets the ads that the ad service stand-in serves.
 */
class Host {
    val activity: AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).get()
    private val cordova = CordovaInterfaceImpl(activity)
    /**
     * Attached to the decor view so it can serve as webView.view, the anchor Player gives its
     * MediaController.
     */
    private val view = View(activity).also { (activity.window.decorView as ViewGroup).addView(it) }
    /** Every result sent, as callback id and result, in order. */
    val results = mutableListOf<Pair<String, PluginResult>>()
    /**
     * Counts exec calls so callback ids are unique: the third call gets ExoPlayer3.
     */
    private var calls = 0
    val pluginManager: PluginManager

    init {
        val parser = ConfigXmlParser()
        parser.parse(activity)
        // Any method other than these three returns null, which the proxy turns into an exception
        // for a primitive return type.
        val webView = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CordovaWebView::class.java)) { _, method, args ->
            when (method.name) {
                "sendPluginResult" -> {
                    val result = args[0] as PluginResult
                    // Locked because results may be sent from pool threads while the test thread
                    // reads the list.
                    synchronized(results) { results += args[1] as String to result }
                    println("${args[1]} ${PluginResult.StatusMessages[result.status]} ${result.message} keepCallback=${result.keepCallback}")
                }
                "getView" -> view
                "getContext" -> activity
                else -> null
            }
        } as CordovaWebView
        pluginManager = PluginManager(webView, cordova, parser.pluginEntries)
        pluginManager.init()
    }

    /** Sends one call and lets its results arrive; answers its callback id. */
    fun exec(action: String, args: JSONArray = JSONArray()): String {
        val id = "ExoPlayer${++calls}"
        println("> $action $args")
        pluginManager.exec("ExoPlayer", action, id, args.toString())
        val pool = cordova.threadPool as ThreadPoolExecutor
        // Spins until every task handed to Cordova's pool has finished, so the results and posts
        // those tasks make exist before the looper is idled.
        while (pool.taskCount != pool.completedTaskCount) Thread.sleep(1)
        pass(0)
        return id
    }

    /** Lets ms of the main looper's time pass, with short real sleeps for ExoPlayer's own thread. */
    fun pass(ms: Long) {
        var left = ms
        // A do-while runs at least once, so pass(0) still sleeps and runs due tasks; pass(120)
        // idles 50, 50 and 20 ms, each after a 5 ms real sleep for ExoPlayer's playback thread.
        do {
            Thread.sleep(5)
            val step = minOf(left, 50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        } while (left > 0)
    }

    fun run(steps: JSONArray) {
        for (i in 0 until steps.length()) {
            val step = steps.getJSONArray(i)
            when (val action = step.getString(0)) {
                "wait" -> pass(step.getLong(1))
                "ads" -> {
                    val ads = step.getJSONArray(1)
                    // Replaces the served ads outright; an empty array serves none.
                    AdswizzSDK.adsServed = (0 until ads.length()).map { ads.getJSONObject(it) }
                        .map { AdData(it.getString("id"), it.getDouble("duration"), it.getBoolean("hasCompanion")) }
                    println("> ads $ads")
                }
                else -> exec(action, step.optJSONArray(1) ?: JSONArray())
            }
        }
    }
}
