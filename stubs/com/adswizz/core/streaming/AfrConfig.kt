// Stand-in for the AdsWizz SDK (an ad service that no registry serves): the streaming configuration it keeps.
package com.adswizz.core.streaming

import com.adswizz.core.adFetcher.AdswizzAdRequest

class AfrConfig(val protocol: AdswizzAdRequest.HttpProtocol, val server: String, val endpoint: String, val zoneId: String)
