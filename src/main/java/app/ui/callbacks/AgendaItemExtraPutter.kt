/*
 * Puts the wrapped Session into any intent it is invoked on, keyed tag_agenda_item.
 */
package app.ui.callbacks

import android.content.Intent
import app.model.Session

class AgendaItemExtraPutter(private val agendaItem: Session) : (Intent) -> Unit {

    override fun invoke(intent: Intent) {
        intent.putExtra("tag_agenda_item", agendaItem)
    }
}
