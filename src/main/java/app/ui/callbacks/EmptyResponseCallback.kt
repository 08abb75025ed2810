/*
 * Ignores both the success and the error result, for requests whose reply needs no handling.
 */
package app.ui.callbacks

import app.auth.ResponseListener
import app.sync.ApiClient
import org.json.JSONObject

class EmptyResponseCallback : ResponseListener<JSONObject> {
    override fun onSuccess(data: JSONObject) {
        data as JSONObject
    }
    override fun onError(err: ApiClient.ApiResponse) {}
}
