// Stand-in for the AdsWizz SDK (an ad service that no registry serves): what a podcast manager offers.
package com.ad.core.podcast

import android.net.Uri
import com.ad.core.adBaseManager.AdBaseManager
import com.adswizz.common.AdPlayer

class AdPodcastManagerSettings(val adPlayer: AdPlayer) {
    class Builder {
        private var adPlayer: AdPlayer? = null
        fun adPlayerInstance(player: AdPlayer) = apply { adPlayer = player }
        fun build() = AdPodcastManagerSettings(adPlayer!!)
    }
}

interface AdPodcastManager {
    interface Listener {
        fun didFinishPlayingUrl(adPodcastManager: AdPodcastManager, url: Uri)
        fun didPausePlayingUrl(adPodcastManager: AdPodcastManager, url: Uri)
        fun didResumePlayingUrl(adPodcastManager: AdPodcastManager, url: Uri)
        fun onError(adPodcastManager: AdPodcastManager, error: Error)
        fun willStartPlayingUrl(adPodcastManager: AdPodcastManager, url: Uri, adBaseManager: AdBaseManager?)
        fun onPlayHeadReport(adPodcastManager: AdPodcastManager, elapsedSec: Double, durationSec: Double)
        fun adBreakStarted(adPodcastManager: AdPodcastManager, adBaseManager: AdBaseManager)
        fun adBreakEnded(adPodcastManager: AdPodcastManager, adBaseManager: AdBaseManager)
    }

    fun addListener(listener: Listener)
    fun play(url: Uri)
    fun stop()
}
