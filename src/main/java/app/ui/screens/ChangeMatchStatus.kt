/*
 * Sends a request to change the status of one entry in the owner's matching list. It reads the
 * entry at the given position, shows a progress message, builds a JSON body with the entry's index
 * and the new status, and posts it asynchronously. The reply goes to a MatchChangeCallback,
 * wrapped together with the builder and the index.
 */
package app.ui.screens

import app.sync.RequestCallback
import org.json.JSONException
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

internal class ChangeMatchStatus (
    private val owner: MatchingFragment,
    private val position: Int,
    private val status: Int
) : () -> Unit {
    override fun invoke() {
        val activity = owner
        // position must be a valid index into matchingItems, or this lookup throws.
        val item = activity.matchingItems[position]
        activity.showProgress(activity.getString(R.string.in_progress))

        val builder = activity.requestBuilder
        if (builder == null) {
            return
        }
        val id = item.index
        val callback = MatchChangeCallback(activity)
        val json = JSONObject().apply {
            try {
                put("id", id)
                put("status", status)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // The URL is the user API url, then the endpoint path, then the builder's language query.
        val url = MKApp.instance!!.accountInfo.userApiUrl + "/hotel-match/change.json" + builder.buildLangQuery()
        val call = builder.postJson(url, json)
        call.enqueue(RequestCallback(builder, callback, id))
    }
}
