/*
 * Sends an invitation to the participant currently selected on the matching screen. It shows a
 * progress message, posts a JSON body holding that participant's id under "invited", and hands the
 * reply to an ErrorMessageCallback wrapped with the builder and the id.
 */
package app.ui.screens

import app.sync.IntCallback
import org.json.JSONException
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

class InviteMatchAction(private val owner: MatchingFragment) : () -> Unit {
    override fun invoke() {
        val activity = owner
        // selectedParticipant must be set before this runs, because the !! throws when it is null.
        val participant = activity.selectedParticipant!!
        activity.showProgress(activity.getString(R.string.in_progress))

        val builder = activity.requestBuilder
        if (builder == null) {
            return
        }
        val inviteId = participant.id
        val callback = ErrorMessageCallback(activity)
        val json = JSONObject().apply {
            try {
                put("invited", inviteId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // The URL is the user API url, then the invite path, then the builder's language query.
        val url = MKApp.instance!!.accountInfo.userApiUrl + "/hotel-match/invite.json" + builder.buildLangQuery()
        val call = builder.postJson(url, json)
        call.enqueue(IntCallback(builder, callback, inviteId))
    }
}
