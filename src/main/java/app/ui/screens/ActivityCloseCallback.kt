/*
 * Handles the result of a JSON request for ChatFragment: success reloads the room, and any error
 * finishes the hosting activity if there is one.
 */
package app.ui.screens

import app.auth.ResponseListener
import app.sync.ApiClient
import org.json.JSONObject

class ActivityCloseCallback(private val activity: ChatFragment) : ResponseListener<JSONObject> {
    override fun onSuccess(data: JSONObject?) {
        data as JSONObject?
        activity.loadRoom()
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.activity?.finish()
    }
}
