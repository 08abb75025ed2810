/*
 * Response listener for a ChatRoomsFragment request that treats success and error the same way: it
 * clears the owner's pendingRequest and, while the fragment still has an activity, stops loading
 * and reloads data.
 */
package app.ui.screens

import app.sync.ApiClient.ApiResponse
import app.auth.ResponseListener
import org.json.JSONObject

class ConferenceRequestCallback(private val owner: ChatRoomsFragment) :
    ResponseListener<JSONObject> {
    override fun onSuccess(response: JSONObject?) {
        response as JSONObject?
        owner.pendingRequest = null
        if (owner.activity != null) {
            owner.isLoading = false
            owner.reloadData()
        }
    }

    override fun onError(error: ApiResponse) {
        owner.pendingRequest = null
        if (owner.activity != null) {
            owner.isLoading = false
            owner.reloadData()
        }
    }
}
