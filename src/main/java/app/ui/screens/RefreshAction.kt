/*
 * Captures a fragment and a session so that a later no-argument call re-registers that agenda item
 * with the value 1.
 */
package app.ui.screens

import app.model.Session

internal class RefreshAction(
    private val fragment: AgendaDetailFragment,
    private val session: Session,
) : () -> Unit {
    override fun invoke() {
        AgendaDetailFragment.registerAgendaItem(fragment, session, 1)
    }
}
