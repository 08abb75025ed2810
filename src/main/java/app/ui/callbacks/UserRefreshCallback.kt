/*
 * Middle step of the user-save chain: on success it fetches participants, passing itself to
 * UserProfileCallback so it can reach the activity; on error it shows save success at once.
 */
package app.ui.callbacks

import app.auth.ResponseListener
import app.sync.ApiClient.ApiResponse
import app.sync.ApiClient2
import org.json.JSONObject
import pl.elnobex.mkonferencja.activities.UserActivity

class UserRefreshCallback(
    val outer: UserSaveCallback
) : ResponseListener<JSONObject> {

    override fun onSuccess(o: JSONObject?) {
        val data = o as JSONObject?
        val participantsService = ApiClient2(outer.activity)
        participantsService.fetchParticipants(UserProfileCallback(this))
    }

    override fun onError(error: ApiResponse) {
        UserActivity.showSaveSuccess(outer.activity)
    }
}
