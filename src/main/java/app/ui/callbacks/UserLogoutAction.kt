/*
 * Starts a logout from the user screen by showing progress and sending the push token.
 * SpeakerLogoutCallback handles the reply through this action.
 */
package app.ui.callbacks

import app.auth.UserService
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.UserActivity
import pl.elnobex.mkonferencja.manager.PushMessagingService

class UserLogoutAction(val activity: UserActivity) : () -> Unit {
    override fun invoke() {
        activity.showProgress(R.string.logout_in_progress)
        val service = UserService(activity.applicationContext)
        service.sendLogout(PushMessagingService.getToken(), SpeakerLogoutCallback(this, service) )
    }
}
