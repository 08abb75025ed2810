/*
 * Passes the number entered in the range dialog to AgendaDetailFragment.registerAgendaItem,
 * together with the fragment and partner session.
 */
package app.ui.screens

import app.dialog.RangeInputDialog
import app.model.Session

class PartnerSelectCallback(
    private val fragment: AgendaDetailFragment,
    private val partner: Session
) : RangeInputDialog.RangeListener {

    override fun onValueEntered(value: Int) {
        AgendaDetailFragment.registerAgendaItem(fragment, partner, value)
    }
}
