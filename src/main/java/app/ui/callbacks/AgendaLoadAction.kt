package app.ui.callbacks

import app.sync.ApiClient2
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.AgendaDetailActivity

/**
 * Action that shows progress and registers for the given agenda item.
 */
class AgendaLoadAction(
    private val activity: AgendaDetailActivity,
    private val agendaId: Int
) : () -> Unit {

    override fun invoke() {
        activity.showProgress(R.string.in_progress)
        // Progress is shown before the request. The same value 1 goes to the request and the
        // callback, so change both together.
        ApiClient2(activity).registerForAgendaItem(agendaId, 1, AgendaSignInCallback(activity, 1))
    }
}
