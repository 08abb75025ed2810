/*
 * Handles a matching change request's result for a MatchingFragment: both outcomes first dismiss
 * progress, success reloads the contacts, and failure shows an error chosen from the response.
 */
package app.ui.screens

import app.sync.ApiClient
import app.auth.ResponseListener
import app.auth.UserService
import app.util.showError
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R

class MatchChangeCallback(private val owner: MatchingFragment) : ResponseListener<JSONObject> {

    override fun onSuccess(response: JSONObject?) {
        owner.dismissProgress()
        owner.loadContacts()
    }

    override fun onError(error: ApiClient.ApiResponse) {
        owner.dismissProgress()
        val jsonObject = error.json
        // A null body gives the connection message; the 1067 check searches the whole body text,
        // so it matches that number in any field.
        val appString = if (jsonObject != null) {
            // Error code 1067: the matching can't be changed
            if (jsonObject.toString().contains("1067")) {
                owner.getString(R.string.error_cant_matching_change)
            } else {
                owner.getString(R.string.error)
            }
        } else {
            owner.getString(R.string.error_connection)
        }

        owner.showError(appString)
    }
}
