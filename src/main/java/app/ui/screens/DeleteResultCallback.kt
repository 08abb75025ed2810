/*
 * Handles the server reply to a chat deletion: both outcomes first dismiss progress, then success
 * drops the row at the captured position from the adapter, while failure shows a snackbar over the
 * send bar.
 */
package app.ui.screens

import android.widget.LinearLayout
import app.sync.ApiClient.ApiResponse
import app.auth.ResponseListener
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import util.ViewUtils

class DeleteResultCallback(
    val fragment: ChatFragment,
    val position: Int
) : ResponseListener<JSONObject> {

    override fun onSuccess(obj: JSONObject?) {
        val response = obj as JSONObject?

        fragment.dismissProgress()
        if (fragment.adapter != null) {
            fragment.adapter!!.items.removeAt(position)
            fragment.adapter!!.notifyItemRemoved(position)
        }
    }

    override fun onError(error: ApiResponse) {
        fragment.dismissProgress()
        // An error without a JSON body gets the connection message; one carrying JSON gets the
        // generic error text.
        if (error.json == null) {
            ViewUtils.showSnackbar(fragment, fragment.getString(R.string.error_connection), fragment.view?.findViewById<LinearLayout>(R.id.linearChatSend))
        } else {
            ViewUtils.showSnackbar(fragment, fragment.getString(R.string.error), fragment.view?.findViewById<LinearLayout>(R.id.linearChatSend))
        }
    }
}
