// Stand-in for the AdsWizz SDK (an ad service that no registry serves): a plain view that renders no video.
package com.ad.core.video

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdVideoView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /** The stand-in renders no video, so these make no callbacks. */
    interface Listener
    interface PlayStateListener

    var listener: Listener? = null
        private set
    var playStateListener: PlayStateListener? = null
        private set

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setPlayStateListener(listener: PlayStateListener) {
        playStateListener = listener
    }
}
