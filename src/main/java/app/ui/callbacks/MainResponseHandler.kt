/*
 * Ends the session whatever the server answers: both success and error dismiss the activity's
 * progress dialog and then log the user out with argument 0. The response body does not change the
 * outcome.
 */
package app.ui.callbacks

import app.auth.ResponseListener
import app.auth.UserService
import app.sync.ApiClient
import org.json.JSONObject
import pl.elnobex.mkonferencja.activities.MainActivity

class MainResponseHandler(private val activity: MainActivity, private val userService: UserService) : ResponseListener<JSONObject> {
    override fun onSuccess(data: JSONObject?) {
        val jsonData = data as JSONObject?
        activity.dismissProgressDialog()
        userService.logout(0)
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgressDialog()
        userService.logout(0)
    }
}
