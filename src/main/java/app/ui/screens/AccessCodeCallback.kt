/*
 * Handles the server's answer to an access-code check for one conference. On success it records
 * the confirmation and opens the conference through the host list fragment. On failure it picks an
 * error text and shows it in a dialog. Both paths dismiss the host's progress indicator.
 */
package app.ui.screens

import app.auth.ResponseListener
import app.model.Conference
import app.sync.ApiClient
import app.sync.PrefsStore
import app.util.AppUtils
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R

class AccessCodeCallback(
    private val host: EventsListFragment2,
    private val session: Conference
) : ResponseListener<JSONObject> {

    override fun onSuccess(response: JSONObject?) {
        host.dismissProgress()
        // The flag is saved under a per-event preferences name, config_<slug>, before the
        // launch, so each conference keeps its own confirmation.
        PrefsStore("config_${session.slug}", false).putBoolean("accessCodeConfirmed", true)
        host.launchConference(session)
    }

    override fun onError(response: ApiClient.ApiResponse) {
        // When the fragment is no longer attached, nothing is done, because getString and the
        // dialog need an activity; the progress indicator is left showing.
        if (host.activity == null) return
        // Each later check overwrites the message: generic error, then connection error when there
        // is no JSON body, then incorrect code on 403, then the server text. For example, a 403
        // whose error array contains 1042 ends with the server message.
        var msg = host.getString(R.string.error)
        val json: JSONObject? = response.json
        if (json == null) {
            msg = host.getString(R.string.error_connection)
        }
        if (response.code == 403) {
            msg = host.getString(R.string.error_incorrect_code)
        }
        if (json != null) {
            val errors = json.optJSONArray("errors")
            if (errors != null && errors.length() > 0) {
                val raw = errors.toString()
                // Error 1042 carries a server message meant for the user
                if (raw.contains("1042")) {
                    // Only the first entry's message is used, even when the matching code sits in
                    // a later entry.
                    val obj = errors.optJSONObject(0)
                    msg = obj.optString("message")
                }
            }
        }
        host.dismissProgress()
        AppUtils.showErrorDialog(host, msg)
    }
}
