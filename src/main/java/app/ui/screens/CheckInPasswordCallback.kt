/*
 * Posts the code typed into a text input dialog to the server's general-password check for one
 * event, after showing a progress message. The reply is handled by an AccessCodeCallback wrapped
 * in a ResultCallback, so success and failure are dealt with there. Cancelling the dialog does
 * nothing.
 */
package app.ui.screens

import app.dialog.TextInputDialog
import app.model.Conference
import app.sync.ApiClient2
import app.sync.ResultCallback
import org.json.JSONException
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

class CheckInPasswordCallback(
    private val host: EventsListFragment2,
    private val event: Conference
) : TextInputDialog.TextInputListener {

    override fun onTextEntered(code: String) {
        host.showProgress(host.getString(R.string.checking_in))
        val apiClient = ApiClient2(host.requireContext())
        val callback = AccessCodeCallback(host, event)
        val app = MKApp.instance!!
        app.settings
        // The event slug goes into the path and the language query is appended last, after ".json".
        val url = System.getProperty("kikeevents.server", "https://conference-api.example") + "/api/1/" + event.slug + "/check-general-password.json" + apiClient.buildLangQuery()
        val json = JSONObject()
        try { json.put("password", code) } catch (e: JSONException) {}
        // enqueue runs the request asynchronously, so this method returns before the server
        // answers.
        apiClient.postJson(url, json).enqueue(ResultCallback(apiClient, callback))
    }

    override fun onCancel() {}
}
