/*
 * Closes the progress dialog and then opens the chat whether the profile request succeeds or
 * fails. As a result, the reply never keeps the user from the chat.
 */
package app.ui.callbacks

import org.json.JSONObject
import app.sync.ApiClient
import app.auth.ResponseListener
import pl.elnobex.mkonferencja.activities.ProfileActivity

class ProfileResponseHandler(private val activity: ProfileActivity) : ResponseListener<JSONObject> {
    override fun onSuccess(body: JSONObject) {
        activity.dismissProgressDialog()
        ProfileActivity.openChat(activity)
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgressDialog()
        ProfileActivity.openChat(activity)
    }
}
