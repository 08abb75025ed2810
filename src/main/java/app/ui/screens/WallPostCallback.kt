/*
 * Reacts to the outcome of sending a wall post from a WallFragment. Both paths clear the
 * fragment's sending flag. When the fragment is still attached, both also re-enable the send
 * button, the attachment button and the message field, and hide the send progress bar. Success
 * additionally empties the message and attachment, resets
 * NavigationDrawerFragment.lastRefreshTime, sets scrollToTop, reloads the wall and shows a
 * moderation notice when needed. Failure maps codes found in the error JSON to a message anchored
 * above the send bar.
 */
package app.ui.screens

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import app.auth.ResponseListener
import app.auth.UserService
import app.sync.ApiClient
import app.util.showErrorMessage
import app.util.showInfoMessage
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.fragments.NavigationDrawerFragment
import pl.elnobex.mkonferencja.view.RichEditText

class WallPostCallback(
    private val fragment: WallFragment
) : ResponseListener<JSONObject> {

    override fun onSuccess(data: JSONObject) {
        val json = data as JSONObject
        // Cleared before the attachment check, so the flag resets even when the fragment has been
        // detached.
        fragment.sending = false

        // Also runs regardless of attachment.
        NavigationDrawerFragment.lastRefreshTime = 0

        if (fragment.activity != null) {
            fragment.view?.findViewById<ImageButton>(R.id.imageButtonWallSend)?.visibility = View.VISIBLE
            fragment.view?.findViewById<ImageButton>(R.id.imageButtonWallSendAttachment)?.isEnabled = true
            fragment.view?.findViewById<RichEditText>(R.id.editTextWallMessage)?.isEnabled = true
            fragment.view?.findViewById<ProgressBar>(R.id.progressBarSend)?.visibility = View.GONE
            fragment.view?.findViewById<RichEditText>(R.id.editTextWallMessage)?.setText("")

            // Both attachment paths and the preview image are cleared, so the next post starts
            // with no attachment.
            fragment.attachmentImagePath = null
            fragment.attachmentVideoPath = null
            fragment.view?.findViewById<ImageView>(R.id.imageViewWallAttachment)?.setImageDrawable(null)


            // The flag is set before the reload is requested, so it is already in place when
            // reloadData runs.
            fragment.scrollToTop = true
            fragment.reloadData()

            // Null prefs count as unmoderated, so no notice is shown.
            if (fragment.getAppPrefs()?.wallModerated == true) {
                val info = fragment.getString(R.string.alert_wall_is_moderated)
                fragment.showInfoMessage(info, anchorView = fragment.view?.findViewById<LinearLayout>(R.id.linearWallSend))
            }

        }
    }

    override fun onError(error: ApiClient.ApiResponse) {
        if (fragment.activity != null) {

            // Only the controls are restored here. The typed text and the attachment fields are
            // left as they were.
            fragment.view?.findViewById<ImageButton>(R.id.imageButtonWallSend)?.visibility = View.VISIBLE
            fragment.view?.findViewById<ImageButton>(R.id.imageButtonWallSendAttachment)?.isEnabled = true
            fragment.view?.findViewById<RichEditText>(R.id.editTextWallMessage)?.isEnabled = true

            try {
                val json = error.json
                when {
                    // Codes are matched as substrings of the serialized JSON, and the first
                    // matching branch wins.
                    json != null && json.toString().contains("1014") -> {
                        // Shows an empty message if the prefs are missing.
                        val curfew = fragment.getAppPrefs()?.curfewMessage(fragment.activity, 1) ?: ""
                        fragment.showErrorMessage(curfew, anchorView = fragment.view?.findViewById<LinearLayout>(R.id.linearWallSend))
                    }
                    // This branch must stay above the plain "963" case. Otherwise a body
                    // containing both "963" and "videoFile" would show the photo upload error.
                    json != null && json.toString().contains("963") && json.toString().contains("videoFile") -> {
                        val info = fragment.getString(R.string.error_upload_video)
                        fragment.showErrorMessage(info, anchorView = fragment.view?.findViewById<LinearLayout>(R.id.linearWallSend))
                    }
                    json != null && json.toString().contains("963") -> {
                        val info = fragment.getString(R.string.error_upload_photo)
                        fragment.showErrorMessage(info, anchorView = fragment.view?.findViewById<LinearLayout>(R.id.linearWallSend))
                    }
                    else -> {
                        // Every other failure, including a response with no JSON, is reported as a
                        // connection error.
                        val info = fragment.getString(R.string.error_connection)
                        fragment.showErrorMessage(info, anchorView = fragment.view?.findViewById<LinearLayout>(R.id.linearWallSend))
                    }
                }

            } catch (_: Exception) {}

            fragment.view?.findViewById<ProgressBar>(R.id.progressBarSend)?.visibility = View.GONE
        }
        // Reset outside the attachment check, matching the success path.
        fragment.sending = false
    }
}
