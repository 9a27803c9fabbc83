// Stand-in for the AdsWizz SDK (an ad service that no registry serves): plays a podcast through its AdPlayer,
// after an ad break of the served ads when there are any.
package com.adswizz.core.podcast

import android.net.Uri
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.podcast.AdPodcastManager
import com.ad.core.podcast.AdPodcastManagerSettings
import com.adswizz.sdk.AdswizzSDK

class AdswizzAdPodcastManager(private val settings: AdPodcastManagerSettings) : AdPodcastManager {
    val listeners = mutableListOf<AdPodcastManager.Listener>()
    private var adBreak: AdBaseManager? = null

    init {
        settings.adPlayer.setErrorListener { error -> listeners.forEach { it.onError(this, error) } }
    }

    override fun addListener(listener: AdPodcastManager.Listener) {
        listeners += listener
    }

    override fun play(url: Uri) {
        val ads = AdswizzSDK.adsServed
        if (ads.isEmpty()) {
            listeners.forEach { it.willStartPlayingUrl(this, url, null) }
            load(url)
            return
        }
        val manager = AdBaseManager(ads)
        adBreak = manager
        listeners.forEach { it.willStartPlayingUrl(this, url, manager) }
        listeners.forEach { it.adBreakStarted(this, manager) }
        manager.onEnd = {
            listeners.forEach { it.adBreakEnded(this, manager) }
            adBreak = null
            load(url)
        }
        manager.prepare()
        manager.play()
    }

    override fun stop() {
        adBreak?.cancel()
        adBreak = null
    }

    private fun load(url: Uri) {
        settings.adPlayer.load(url.toString())
        settings.adPlayer.play()
    }
}
