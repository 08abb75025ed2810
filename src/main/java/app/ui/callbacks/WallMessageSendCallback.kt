/*
 * Handles the reply to posting a wall comment in WallMessageActivity. Either path clears
 * commentPosting and shows the send button again with its spinner hidden. Success also empties the
 * input, sets dataChanged and scrollPending, and calls refreshWall. Errors map the error body text
 * to a message.
 */
package app.ui.callbacks

import org.json.JSONObject
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import app.auth.ResponseListener
import app.sync.ApiClient
import app.util.showErrorMessage
import com.google.android.material.textfield.TextInputEditText
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.WallMessageActivity

class WallMessageSendCallback(
    private val activity: WallMessageActivity,
) : ResponseListener<JSONObject> {

    /**
     * Both paths reset commentPosting and restore the send button and spinner first, so another send is
     * possible.
     */
    override fun onSuccess(response: JSONObject?) {
        activity.commentPosting = false
        activity.findViewById<ImageButton>(R.id.imageButtonWallSend)?.isEnabled = true
        activity.findViewById<ImageButton>(R.id.imageButtonWallSend)?.visibility = View.VISIBLE
        activity.findViewById<ProgressBar>(R.id.progressBarSend)?.visibility = View.INVISIBLE
        // The field is cleared only on success, so a failed message stays in it for another try.
        activity.findViewById<TextInputEditText>(R.id.editTextWallMessage)?.setText(null)
        // Both flags are set before refreshWall runs, so they are already in place when it is
        // called.
        activity.dataChanged = true
        activity.scrollPending = true
        activity.refreshWall()
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.commentPosting = false
        activity.findViewById<ImageButton>(R.id.imageButtonWallSend)?.isEnabled = true
        activity.findViewById<ImageButton>(R.id.imageButtonWallSend)?.visibility = View.VISIBLE
        activity.findViewById<ProgressBar>(R.id.progressBarSend)?.visibility = View.INVISIBLE
        val json = error.json
        if (json != null) {
            // Branches are tried in order on the whole JSON text, and the first substring match
            // wins. A body containing both "1014" and "922" gets the curfew message, so reordering
            // changes the results.
            when {
                json.toString().contains("1014") -> {
                    // If appConfig is null or curfewMessage returns null, orEmpty passes an empty
                    // message.
                    val message = activity.appConfig?.curfewMessage(activity.applicationContext, 1)
                    activity.showErrorMessage(message.orEmpty())
                }

                json.toString().contains("952") -> {
                    val message = activity.getString(R.string.error_connection)
                    activity.showErrorMessage(message)
                }

                json.toString().contains("1008") -> {
                    val message = activity.getString(R.string.error_user_private)
                    activity.showErrorMessage(message)
                }

                json.toString().contains("922") -> {
                    val message = activity.getString(R.string.error_wall_message_deleted)
                    activity.showErrorMessage(message)
                }

                else -> {
                    val message = activity.getString(R.string.error)
                    activity.showErrorMessage(message)
                }
            }
            return
        }
        // A null error body is reported as a connection error.
        val message = activity.getString(R.string.error_connection)
        activity.showErrorMessage(message)
    }
}
