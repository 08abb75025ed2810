/*
 * Adapts a lambda to a click listener that runs it on every click.
 */
package app.listeners

import android.view.View

class InvokeOnClickListener(val action: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View) = action()
}
