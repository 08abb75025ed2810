/*
 * Forwards a choice from a single-choice dialog to the agenda screen's search view: it expands the
 * view, clears its focus and submits the chosen option as the query.
 */
package app.ui.screens

import app.dialog.SingleChoiceDialog

class OptionSelectListener(val fragment: AgendaFragment, val options: Array<String>) : SingleChoiceDialog.ChoiceListener {
    override fun onItemSelected(which: Int) {
        val s = options[which]
        fragment.searchView?.isIconified = false
        fragment.searchView?.clearFocus()
        fragment.searchView?.setQuery(s, true)
    }

    override fun onCancel() {

    }

}
