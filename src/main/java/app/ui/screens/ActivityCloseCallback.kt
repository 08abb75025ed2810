package app.ui.screens

import app.auth.ResponseListener
import app.sync.ApiClient
import org.json.JSONObject

class ActivityCloseCallback(private val activity: ChatFragment) : ResponseListener {
    /**
     * Reloads the room on success and closes the hosting activity on any error.
     */
    override fun onSuccess(data: Any) {
        data as JSONObject
        activity.loadRoom()
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.activity?.finish()
    }
}
