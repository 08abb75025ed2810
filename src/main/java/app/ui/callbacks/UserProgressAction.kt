/*
 * Shows a progress indicator and asks UserService to make the profile non-public.
 * ProfileHideCallback, built from this action, receives the reply.
 */
package app.ui.callbacks

import app.auth.UserService
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.UserActivity

class UserProgressAction(val activity: UserActivity) : () -> Unit {
    override fun invoke() {
        activity.showProgress(R.string.in_progress)
        UserService(activity.applicationContext).setPublic(false, ProfileHideCallback(this))
    }
}
