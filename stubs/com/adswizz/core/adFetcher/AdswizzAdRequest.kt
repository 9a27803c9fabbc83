// Stand-in for the AdsWizz SDK (an ad service that no registry serves): an ad request's parameters.
package com.adswizz.core.adFetcher

class AdswizzAdZone(val zoneId: String)

class AdswizzAdRequest(val server: String, val zones: Set<AdswizzAdZone>) {
    enum class HttpProtocol { HTTP, HTTPS }

    class Builder {
        private var server = ""
        private var zones = emptySet<AdswizzAdZone>()
        fun withServer(server: String) = apply { this.server = server }
        fun withZones(zones: Set<AdswizzAdZone>) = apply { this.zones = zones }
        fun build(block: (AdswizzAdRequest) -> Unit) = block(AdswizzAdRequest(server, zones))
    }
}
