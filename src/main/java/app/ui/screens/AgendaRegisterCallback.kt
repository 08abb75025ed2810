/*
 * Handles the server reply to registering for an agenda session from AgendaDetailFragment. On
 * success, it updates the matching item in the fragment's agendaItems in place: online and live
 * are set, the participant count moves by delta, and free/max places are written into imageUrl. It
 * then stores the reply's myAgendaItems string in app prefs and redraws that row. On failure, it
 * maps error codes found in the reply to messages. Both paths dismiss the fragment's progress
 * first.
 */
package app.ui.screens

import app.auth.ResponseListener
import app.model.Session
import app.sync.ApiClient
import common.utils.AppUtils
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R

class AgendaRegisterCallback(
    private val fragment: AgendaDetailFragment,
    private val session: Session,
    private val delta: Int
) : ResponseListener<JSONObject> {

    override fun onSuccess(responseObject: JSONObject?) {
        val response = responseObject as JSONObject?
        fragment.dismissProgress()
        // The item is found by session id; when none matches, the safe calls skip every following
        // update.
        val registeredItem = fragment.agendaItems?.find { it.id == session.id }
        registeredItem?.online = true
        registeredItem?.live = true
        registeredItem?.participantsCount = registeredItem.participantsCount + delta
        // Example: maxParticipants 20, count 18 and delta 1 give count 19 and freePlaces 1, so
        // imageUrl becomes "1/20"; a null max or a negative result becomes 0.
        var freePlaces = registeredItem?.maxParticipants?.let { it - registeredItem.participantsCount }
        if (freePlaces == null || freePlaces < 0) {
            freePlaces = 0
        }
        registeredItem?.imageUrl = freePlaces.toString() + "/" + registeredItem.maxParticipants

        val prefs = fragment.getAppPrefs()
        if (prefs != null) {
            // With a null reply, null is passed to putString for myAgendaItems.
            val agendaItems = response?.let { AppUtils.getStringOrNull(it, "myAgendaItems") }
            prefs.prefs.putString("myAgendaItems", agendaItems)
        }

        fragment.adapter?.notifyItemChanged(fragment.agendaItems?.indexOf(registeredItem) ?: 0)
    }

    override fun onError(error: ApiClient.ApiResponse) {
        fragment.dismissProgress()
        val responseJson = error.json?.toString()
        if (responseJson != null) {
            // Codes are matched as substrings anywhere in the JSON text, and the first match wins.
            // JSON holding only "code" gets the generic error. When there is no JSON body, the
            // connection error is shown.
            if (responseJson.contains("1012")) {
                AppUtils.showMessage(fragment, fragment.getString(R.string.error_activity_already_register))
            } else if (responseJson.contains("1037")) {
                AppUtils.showMessage(fragment, fragment.getString(R.string.error_agenda_register_reached_limit))
            } else if (responseJson.contains("1069")) {
                AppUtils.showMessage(fragment, fragment.getString(R.string.error_agenda_already_registered))
            } else if (responseJson.contains("1031")) {
                AppUtils.showMessage(fragment, fragment.getString(R.string.error_no_free_place_agenda))
            } else if (responseJson.contains("code")) {
                AppUtils.showMessage(fragment, fragment.getString(R.string.error))
            } else {
                AppUtils.showMessage(fragment, fragment.getString(R.string.error_connection))
            }
        } else {
            AppUtils.showMessage(fragment, fragment.getString(R.string.error_connection))
        }
    }
}
