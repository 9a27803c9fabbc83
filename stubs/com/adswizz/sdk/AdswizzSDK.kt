// Stand-in for the AdsWizz SDK (an ad service that no registry serves): keeps what it is given, and the ads served.
package com.adswizz.sdk

import android.content.Context
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdData
import com.ad.core.companion.AdCompanionOptions
import com.adswizz.core.streaming.AfrConfig

object AdswizzSDK {
    /** The stand-in's interactivity service makes no callbacks. */
    interface InteractivityListener

    /** The ads that the ad service serves: none unless the example's "ads" step or a test sets them. */
    var adsServed: List<AdData> = emptyList()
    var context: Context? = null
        private set
    var afrConfig: AfrConfig? = null
        private set
    var adCompanionOptions: AdCompanionOptions? = null
        private set
    val interactivityListeners = mutableMapOf<AdBaseManager, InteractivityListener>()

    fun initialize(context: Context) {
        this.context = context
    }

    fun setAfrConfig(config: AfrConfig) {
        afrConfig = config
    }

    fun setAdCompanionOptions(options: AdCompanionOptions) {
        adCompanionOptions = options
    }

    fun setInteractivityListener(adBaseManager: AdBaseManager, listener: InteractivityListener) {
        interactivityListeners[adBaseManager] = listener
    }
}
