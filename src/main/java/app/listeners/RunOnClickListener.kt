/*
 * Runs the given action on each click and ignores the clicked view.
 */
package app.listeners

import android.view.View

class RunOnClickListener(val action: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View) = action()
}
