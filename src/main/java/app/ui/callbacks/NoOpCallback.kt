/*
 * A selection listener that ignores every change, for callers that need a listener but no
 * reaction.
 */
package app.ui.callbacks

import app.dialog.OnSelectionChangedListener

object NoOpCallback : OnSelectionChangedListener {
    override fun onSelectionChanged() {
        // Do nothing
    }
}
