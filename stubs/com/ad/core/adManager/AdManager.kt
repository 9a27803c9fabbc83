// Stand-in for the AdsWizz SDK (an ad service that no registry serves): the ads an ad request returned.
package com.ad.core.adManager

import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent
import com.adswizz.common.AdPlayer

interface AdManagerListener {
    fun onEventReceived(adManager: AdManager, event: AdEvent)
    fun onEventErrorReceived(adManager: AdManager, ad: AdData?, error: Error)
}

class AdManagerSettings(val videoViewId: Int, val adPlayer: AdPlayer?) {
    class Builder {
        private var videoViewId = 0
        private var adPlayer: AdPlayer? = null
        fun videoViewId(id: Int) = apply { videoViewId = id }
        fun adPlayerInstance(player: AdPlayer) = apply { adPlayer = player }
        fun build() = AdManagerSettings(videoViewId, adPlayer)
    }
}

class AdManager(ads: List<AdData>) : AdBaseManager(ads) {
    var settings: AdManagerSettings? = null
        private set
    /** The listener the plugin set; the only way DidSkip or an ad error can reach it is a test's own call. */
    var managerListener: AdManagerListener? = null
        private set

    fun setAdManagerSettings(settings: AdManagerSettings) {
        this.settings = settings
    }

    fun setListener(listener: AdManagerListener) {
        managerListener = listener
    }

    override fun tell(event: AdEvent) {
        managerListener?.onEventReceived(this, event)
    }
}
