/*
 * Shows a loading indicator, then sends a logout request carrying the current push token;
 * MainResponseHandler receives the activity and the same UserService to handle the reply.
 */
package app.ui.callbacks

import app.auth.UserService
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.MainActivity
import pl.elnobex.mkonferencja.manager.PushMessagingService

class LoadPushTokenAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.showProgress(activity.getString(R.string.loading))
        val userService = UserService(activity)
        userService.sendLogout(PushMessagingService.getToken(),MainResponseHandler(activity, userService) )
    }
}
