package app.ui.callbacks

import android.view.View

/**
 * Holds the chat count badge of a chat screen. A PulseStep scales the badge up with
 * PulseScaleLambda and AnimateViewAction brings it back to its normal size.
 */
class ChatButtonAnimator(private val chatCountView: View) {

    fun getChatCountView(): View = chatCountView

    /**
     * One pulse of the badge; owner is the animator whose badge is pulsed.
     */
    inner class PulseStep {
        val owner: ChatButtonAnimator
            get() = this@ChatButtonAnimator
    }
}
