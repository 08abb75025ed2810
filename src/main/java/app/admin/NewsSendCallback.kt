/*
 * Handles the server reply to an article post. On success it closes the progress dialog, flags the
 * article as sent, and clears the title, text and photo so the form is ready for a new article. On
 * failure it closes the dialog and shows a connection or general error.
 */
package app.admin

import android.widget.EditText
import android.widget.ImageView
import com.google.android.material.textfield.TextInputEditText
import app.auth.ResponseListener
import app.sync.ApiClient
import app.util.showError
import app.util.showSuccess
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.admin.AdminNewsActivity

class NewsSendCallback(private var activity: AdminNewsActivity) : ResponseListener<JSONObject> {
    override fun onSuccess(response: JSONObject?) {
        val json = response as JSONObject?
        activity.dismissProgressDialog()
        activity.articleSent = true
        activity.findViewById<TextInputEditText?>(R.id.editTextNewsTitle)?.setText("")
        activity.findViewById<EditText?>(R.id.editTextNewsMessage)?.setText("")
        activity.findViewById<ImageView?>(R.id.imageViewNews)?.setImageResource(R.drawable.ic_camera_alt_black_24dp)
        // NewsSendTask passes this flag with the next post, so resetting it keeps a later article
        // from claiming the old photo.
        activity.hasPhoto = false
        activity.showSuccess(activity.getString(R.string.done))
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgressDialog()
        // No JSON body is treated as a connection failure; any JSON body means the server answered
        // with an error.
        if (error.json == null) {
            activity.showError(activity.getString(R.string.error_connection))
        } else {
            activity.showError(activity.getString(R.string.error))
        }
    }
}
