/*
 * Runs action when the keyboard sends its Done action, and always returns false so the event stays
 * unconsumed and default editor handling still happens.
 */
package app.listeners

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

class DoneActionListener(val action: () -> Unit) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            action()
        }
        return false
    }
}
