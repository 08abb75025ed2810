/*
 * Last step of the user-save chain: whether the participant fetch succeeds or fails, it shows the
 * save-success message on the activity reached through outer.outer.
 */
package app.ui.callbacks

import app.auth.ResponseListener
import app.sync.ApiClient.ApiResponse
import org.json.JSONObject
import pl.elnobex.mkonferencja.activities.UserActivity

class UserProfileCallback(
    private val outer: UserRefreshCallback
) : ResponseListener<JSONObject> {
    override fun onSuccess(o: JSONObject?) {
        val data = o as JSONObject?
        UserActivity.showSaveSuccess(outer.outer.activity)
    }

    override fun onError(error: ApiResponse) {
        UserActivity.showSaveSuccess(outer.outer.activity)
    }
}
