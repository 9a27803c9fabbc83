// Stand-in for the AdsWizz SDK (an ad service that no registry serves): answers with the ads served, no network.
package com.ad.core.adFetcher

import android.os.Handler
import android.os.Looper
import com.ad.core.adManager.AdManager
import com.adswizz.core.adFetcher.AdswizzAdRequest
import com.adswizz.sdk.AdswizzSDK

class AdRequestConnection(val request: AdswizzAdRequest) {
    private val handler = Handler(Looper.getMainLooper())

    /** Answers on the main thread: an AdManager with the served ads, or no manager and an Error when none are served. */
    fun requestAds(completion: (AdManager?, Error?) -> Unit) {
        val ads = AdswizzSDK.adsServed
        handler.post {
            if (ads.isEmpty()) completion(null, Error("no ads for zones ${request.zones.map { it.zoneId }}"))
            else completion(AdManager(ads), null)
        }
    }

    fun cancelAll() = handler.removeCallbacksAndMessages(null)
}
