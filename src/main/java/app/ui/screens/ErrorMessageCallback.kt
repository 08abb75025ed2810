/*
 * Handles the result of a JSON request for MatchingFragment. Both outcomes dismiss the progress
 * indicator; success reloads contacts and failure shows an error message.
 */
package app.ui.screens

import app.auth.ResponseListener
import app.sync.ApiClient
import app.util.AppUtils
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R

class ErrorMessageCallback(private val wallFragment: MatchingFragment) : ResponseListener<JSONObject> {
    override fun onSuccess(data: JSONObject?) {
        data as JSONObject?
        wallFragment.dismissProgress()
        wallFragment.loadContacts()
    }

    override fun onError(error: ApiClient.ApiResponse) {
        wallFragment.dismissProgress()
        // A missing JSON body means a connection error. Otherwise the JSON's whole text is
        // searched, so any of the three codes appearing anywhere in it, even inside a longer
        // number, selects the invite error. Everything else gets the generic error.
        val errorMessage = (error.json)?.let {
            val errorMsg = it.toString()

            return@let when {
                errorMsg.contains("1065") -> { wallFragment.getString(R.string.error_cant_matching_invite) }
                errorMsg.contains("1066") -> { wallFragment.getString(R.string.error_cant_matching_invite) }
                errorMsg.contains("1068") -> { wallFragment.getString(R.string.error_cant_matching_invite) }
                else -> { wallFragment.getString(R.string.error)}
            }
        } ?: run { wallFragment.getString(R.string.error_connection) }
        AppUtils.showMessage(wallFragment, errorMessage)
    }
}
