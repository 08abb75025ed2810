/*
 * Acts as a (String) -> Unit function: given a new password, it shows a loading dialog, then sends
 * a forced password change whose result goes to PasswordChangeCallback.
 */
package app.ui.callbacks

import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.MainActivity
import app.auth.UserService

// ============================================================================
// MainActivity - Request Lambda
// ============================================================================

class LoadingRequestLambda(private val activity: MainActivity) : ((String) -> Unit) {
    override fun invoke(newPassword: String) {
        val loading = activity.getString(R.string.loading)
        activity.showProgressDialog(loading)
        // The callback is handed this same service instance.
        val userService = UserService(activity)
        userService.forcePasswordChange(newPassword, PasswordChangeCallback(activity, userService))
    }
}
