/*
 * Starts a logout from the event-switcher screen. It shows a progress message, then sends the push
 * token through a new `UserService`, and passes that same service to
 * `EventSwitcherLogoutCallback`.
 */
package app.ui.callbacks

import app.auth.UserService
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.EventSwitcherActivity
import pl.elnobex.mkonferencja.manager.PushMessagingService

class EventSwitcherLogoutAction(val activity: EventSwitcherActivity) : () -> Unit {
    override fun invoke() {
        activity.showProgress(R.string.logout_in_progress)
        val service = UserService(activity)
        service.sendLogout(PushMessagingService.getToken(), EventSwitcherLogoutCallback(activity, service) )

    }
}
