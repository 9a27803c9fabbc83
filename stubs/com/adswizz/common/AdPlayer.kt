// Stand-in for the AdsWizz SDK (an ad service that no registry serves): the player the SDK plays content through.
package com.adswizz.common

interface AdPlayer {
    enum class Status { BUFFERING, PLAYING, PAUSED, FINISHED, FAILED }

    fun load(url: String)
    fun play()
    fun setErrorListener(listener: (Error) -> Unit)
}
