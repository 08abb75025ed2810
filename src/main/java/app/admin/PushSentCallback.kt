/*
 * After a push is sent, it closes the progress dialog, marks the result OK and resets the push
 * form: text fields, date, hour, group summary, every group's enabled flag and the scheduled time.
 * Then it shows a done message. On failure it closes the dialog and shows a connection or general
 * error.
 */
package app.admin

import android.widget.EditText
import com.google.android.material.textfield.TextInputEditText
import app.auth.ResponseListener
import app.sync.ApiClient
import app.util.showError
import app.util.showSuccess
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.admin.AdminPushActivity

class PushSentCallback(private var activity: AdminPushActivity) : ResponseListener<JSONObject> {
    override fun onSuccess(response: JSONObject?) {
        val json = response as JSONObject?
        activity.dismissProgressDialog()
        activity.resultOk = true
        activity.findViewById<TextInputEditText?>(R.id.editTextTitle)?.setText("")
        activity.findViewById<TextInputEditText?>(R.id.editTextMessage)?.setText("")
        activity.findViewById<EditText?>(R.id.editTextPushDate)?.setText("")
        activity.findViewById<EditText?>(R.id.editTextPushHour)?.setText("")
        activity.findViewById<EditText?>(R.id.editTextPushGroups)?.setText("")
        val len = activity.groups.size
        for (i in 0..<len) {
            // Clearing the flags means a later group confirm gives an empty summary unless groups
            // are picked again.
            activity.groups[i].enabled = false
        }
        // With null, the next date pick starts again from now plus one minute, and hour picks do
        // nothing until a date is picked.
        activity.scheduledTime = null
        activity.showSuccess(activity.getString(R.string.done))
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgressDialog()
        if (error.json == null) {
            activity.showError(activity.getString(R.string.error_connection))
        } else {
            activity.showError(activity.getString(R.string.error))
        }
    }
}
