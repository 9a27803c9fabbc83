// Stand-in for the AdsWizz SDK (an ad service that no registry serves): a plain view that shows no companion.
package com.ad.core.companion

import android.content.Context
import android.util.AttributeSet
import android.view.View

enum class AdCompanionResourceType { FIRST_RESOURCE_AVAILABLE }

class AdCompanionOptions {
    var preferredResourceType: AdCompanionResourceType? = null
        private set

    fun setPreferredResourceType(type: AdCompanionResourceType) {
        preferredResourceType = type
    }
}

class AdCompanionView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /** The stand-in shows no companion, so it makes no callbacks. */
    interface Listener

    var listener: Listener? = null
        private set

    fun setListener(listener: Listener) {
        this.listener = listener
    }
}
