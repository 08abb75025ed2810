/*
 * Keeps the hotel screen's scroll view from taking over a gesture that starts on the view this
 * listener is attached to.
 */
package app.ui.screens

import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import pl.mkonferencja.kikeevents.R

internal class ScrollTouchListener(private val host: HotelFragment) : View.OnTouchListener {
    override fun onTouch(
        view: View,
        motionEvent: MotionEvent,
    ): Boolean {
        val action = motionEvent.action
        // Actions 0 (down) and 2 (move) fall through: they block interception and return false, so
        // the touched view still handles them. Action 1 (up) allows interception again. Any other
        // action, cancel included, is consumed and changes nothing.
        if (action != 0) {
            if (action != 1) {
                if (action != 2) {
                    return true
                }
            } else {
                val scrollView = this.host.requireView().findViewById<ScrollView>(R.id.scrollView)
                scrollView.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        val scrollView2 = this.host.requireView().findViewById<ScrollView>(R.id.scrollView)
        scrollView2.requestDisallowInterceptTouchEvent(true)
        return false
    }
}
