package conference.shared.main.listeners

import app.sync.ApiClient2
import app.ui.callbacks.AgendaSignInCallback
import pl.elnobex.mkonferencja.activities.AgendaDetailActivity
import pl.mkonferencja.kikeevents.R

/**
 * Signs the user up for the agenda item with one seat once the sign-up is confirmed (items that
 * allow more seats per registration ask for the number through AgendaVoteListener instead).
 */
class AgendaSignUpListener(
    private val activity: AgendaDetailActivity,
    private val itemId: Int
) : () -> Unit {
    override fun invoke() {
        activity.showProgress(R.string.in_progress)
        ApiClient2(activity).registerForAgendaItem(itemId, 1, AgendaSignInCallback(activity, 1))
    }
}
