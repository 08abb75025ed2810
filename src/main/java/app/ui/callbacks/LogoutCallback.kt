/*
 * Handles the answer to the event switcher's logout request. On success and on error alike, it
 * closes the progress dialog and calls `logout(0)` on the `UserService` it was given.
 */
package app.ui.callbacks

import org.json.JSONObject
import pl.elnobex.mkonferencja.activities.EventSwitcherActivity
import app.auth.ResponseListener
import app.auth.UserService
import app.sync.ApiClient

class LogoutCallback(
    private val activity: EventSwitcherActivity,
    private val helper: UserService
) : ResponseListener<JSONObject> {

    override fun onSuccess(jsonObject: JSONObject?) {
        activity.dismissProgressDialog()
        helper.logout(0)
    }

    override fun onError(error: ApiClient.ApiResponse) {
        // Errors are ignored; the logout goes ahead anyway.
        activity.dismissProgressDialog()
        helper.logout(0)
    }
}
