// Stand-in for the AdsWizz SDK (an ad service that no registry serves): it runs the served ads on timers.
package com.ad.core.adBaseManager

import android.os.Handler
import android.os.Looper

class AdData(val id: String, val duration: Double, val hasCompanion: Boolean)

class AdEvent(val type: Type, val ad: AdData?) {
    interface Type {
        enum class State : Type {
            Unknown, FirstAdWillInitialize, AllAdsCompleted, DidSkip, AdUpdated, Initialized, PreparingForPlay,
            ReadyForPlay, WillStartBuffering, DidFinishBuffering, DidStartPlaying, DidResumePlaying,
            DidPausePlaying, DidFinishPlaying, Completed, NotUsed
        }
        enum class Position : Type { Start, FirstQuartile, Midpoint, ThirdQuartile, Complete }
    }
}

interface AdBaseManagerListener {
    fun onEventErrorReceived(adBaseManager: AdBaseManager, event: AdEvent, error: Error)
    fun onEventReceived(adBaseManager: AdBaseManager, event: AdEvent)
}

/**
 * Plays its ads one after the other: prepare() tells the first ad's FirstAdWillInitialize, Initialized and
 * ReadyForPlay; play() tells DidStartPlaying, then after each ad's duration Completed and the next ad's
 * events, and AllAdsCompleted after the last, when onEnd runs.
 */
open class AdBaseManager(val ads: List<AdData>) {
    private val handler = Handler(Looper.getMainLooper())
    private var listener: AdBaseManagerListener? = null
    private var index = 0
    var onEnd: (() -> Unit)? = null

    fun setListener(listener: AdBaseManagerListener) {
        this.listener = listener
    }

    protected open fun tell(event: AdEvent) {
        listener?.onEventReceived(this, event)
    }

    private fun tell(type: AdEvent.Type) = tell(AdEvent(type, ads.getOrNull(index)))

    fun prepare() {
        tell(AdEvent.Type.State.FirstAdWillInitialize)
        tell(AdEvent.Type.State.Initialized)
        tell(AdEvent.Type.State.ReadyForPlay)
    }

    fun play() {
        tell(AdEvent.Type.State.DidStartPlaying)
        handler.postDelayed({
            tell(AdEvent.Type.State.Completed)
            if (++index < ads.size) {
                tell(AdEvent.Type.State.Initialized)
                tell(AdEvent.Type.State.ReadyForPlay)
                play()
            } else {
                tell(AdEvent.Type.State.AllAdsCompleted)
                onEnd?.invoke()
            }
        }, (ads[index].duration * 1000).toLong())
    }

    fun cancel() = handler.removeCallbacksAndMessages(null)
}
