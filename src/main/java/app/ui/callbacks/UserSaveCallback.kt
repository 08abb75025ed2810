/*
 * Handles the reply to saving the user profile. Success leaves the progress dialog open and chains
 * a profile-progress report through ProfileProgressCallback, which is given this callback; failure
 * closes the dialog and shows an error.
 */
package app.ui.callbacks

import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.UserActivity
import app.auth.ResponseListener
import app.auth.UserService
import app.sync.ApiClient
import app.util.AppUtils

// ============================================================================
// UserActivity - Activity Callbacks
// ============================================================================

class UserSaveCallback(
    val activity: UserActivity,
    val apiClient: UserService
) : ResponseListener<JSONObject> {
    override fun onSuccess(response: JSONObject?) {
        apiClient.reportProfileProgress(ProfileProgressCallback(this@UserSaveCallback))
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgressDialog()
        // Only a body containing both nick and 953 gets the nick message; any other outcome,
        // including a JSON error body without them, falls through to the connection error.
        error.json?.let { json ->
            val message = json.toString()
            // Error code 953 on the nick field means the nick is already taken
            if (message.contains("nick")) {
                if (message.contains("953")) {
                    val errorMsg = activity.getString(R.string.error_nick_used)
                    AppUtils.showError(activity, errorMsg)
                    return
                }
            }
        }
        val errorMsg = activity.getString(R.string.error_connection)
        AppUtils.showError(activity, errorMsg)
    }
}
