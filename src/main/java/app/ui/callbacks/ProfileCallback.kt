/*
 * Closes the progress dialog and opens the meeting screen through `ProfileActivity.openMeeting`
 * once the request ends, on success and on error alike.
 */
package app.ui.callbacks

import org.json.JSONObject
import pl.elnobex.mkonferencja.activities.ProfileActivity
import app.auth.ResponseListener
import app.sync.ApiClient

class ProfileCallback(private val activity: ProfileActivity) : ResponseListener<JSONObject> {

    override fun onSuccess(jsonObject: JSONObject?) {
        activity.dismissProgressDialog()
        ProfileActivity.openMeeting(activity)
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgressDialog()
        // Errors are ignored; the meeting screen opens anyway.
        ProfileActivity.openMeeting(activity)
    }
}
