/*
 * Handles the reply to an agenda sign-in request for AgendaDetailActivity. On success it marks the
 * shown agenda item online and adds pointsToAdd to its participantsCount. It then stores the
 * returned myAgendaItems in the app config prefs and refreshes the sign-up button. On error it
 * picks a message by searching the error body text.
 */
package app.ui.callbacks

import app.auth.ResponseListener
import app.sync.ApiClient
import app.util.optString
import app.util.showErrorMessage
import app.util.showSuccessMessage
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.AgendaDetailActivity

class AgendaSignInCallback(
    private val activity: AgendaDetailActivity,
    private val pointsToAdd: Int,
) : ResponseListener<JSONObject> {

    override fun onSuccess(response: JSONObject?) {
        val json = response as JSONObject?
        if (activity.agendaItem != null) {
            activity.agendaItem!!.online = true
            // Skipped when agendaItem is null; with pointsToAdd 1, a count of 40 becomes 41.
            activity.agendaItem!!.participantsCount += pointsToAdd
        }
        activity.appConfig?.apply {
            // A null response stores null here.
            val ids = json?.let { optString(it, "myAgendaItems") }
            prefs.putString("myAgendaItems", ids)
        }
        activity.dismissProgressDialog()
        activity.showSuccessMessage(activity.getString(R.string.signed_in))
        activity.updateSignUpButton()
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgressDialog()
        // Checks run in order against the whole error JSON text, and the first substring match
        // wins. A body containing both "1037" and "code" gets the limit message. A null json falls
        // through to the connection error.
        if (error.json?.toString()?.contains("1012") == true) {
            activity.showErrorMessage(
                activity.getString(R.string.error_activity_already_register)
            )
            return
        }
        if (error.json?.toString()?.contains("1037") == true) {
            activity.showErrorMessage(
                activity.getString(R.string.error_agenda_register_reached_limit)
            )
            return
        }
        if (error.json?.toString()?.contains("1069") == true) {
            activity.showErrorMessage(
                activity.getString(R.string.error_agenda_already_registered)
            )
            return
        }
        if (error.json?.toString()?.contains("1031") == true) {
            activity.showErrorMessage(
                activity.getString(R.string.error_no_free_place_agenda)
            )
            return
        }
        if (error.json?.toString()?.contains("code") == true) {
            activity.showErrorMessage(activity.getString(R.string.error))
            return
        }
        activity.showErrorMessage(activity.getString(R.string.error_connection))
    }
}
