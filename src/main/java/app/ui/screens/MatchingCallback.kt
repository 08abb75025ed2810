/*
 * Reacts to the outcome of a business card request: either way it dismisses the progress indicator
 * first, then on success reloads the cards.
 */
package app.ui.screens

import app.auth.ResponseListener
import app.sync.ApiClient.ApiResponse
import app.util.AppUtils
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R

class MatchingCallback(val fragment: BusinessCardFragment) : ResponseListener<JSONObject> {
    override fun onSuccess(response: JSONObject?) {
        fragment.dismissProgress()
        fragment.refreshCards()
    }

    override fun onError(errorResponse: ApiResponse) {
        fragment.dismissProgress()
        // A JSON error body means the server answered, so a generic error is shown; no body means
        // a connection error.
        if ((errorResponse.json != null)) AppUtils.showMessage(
            fragment,
            fragment.getString(R.string.error)
        )
        else AppUtils.showMessage(
            fragment,
            fragment.getString(R.string.error_connection)
        )
    }
}
