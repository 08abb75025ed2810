package app.ui.callbacks

import app.auth.ResponseListener
import app.sync.ApiClient.ApiResponse
import org.json.JSONObject

/**
 * Receives the profile-progress report sent after a profile save. Whatever its outcome, the saved
 * user is fetched again and UserRefreshCallback carries the chain on to the view update.
 */
class ProfileProgressCallback(
    private val outer: UserSaveCallback
) : ResponseListener<JSONObject> {

    override fun onSuccess(o: JSONObject?) {
        outer.apiClient.refreshUser(UserRefreshCallback(outer))
    }

    override fun onError(error: ApiResponse) {
        outer.apiClient.refreshUser(UserRefreshCallback(outer))
    }
}
