/*
 * Selection-change listener that does nothing, for dialogs that act only on confirm.
 */
package app.admin

import app.dialog.OnSelectionChangedListener

object NoOpAction : OnSelectionChangedListener {
    override fun onSelectionChanged() {
    }
}
