package app.ui.callbacks

import android.content.Intent
import pl.elnobex.mkonferencja.activities.MeetingPreviewActivity

/**
 * Adds the meeting partner as the chat receiver: its id and its name (first and last name, or the
 * display name when there is no first name).
 */
class PutReceiverExtrasAction(private val activity: MeetingPreviewActivity) : (Intent) -> Unit {

    override fun invoke(intent: Intent) {
        // The participant must be loaded, as `!!` throws otherwise.
        val user = activity.user!!
        intent.putExtra("receiverId", user.id)
        val name = if (user.firstName.isNullOrEmpty()) {
            user.displayName()
        } else {
            "${user.firstName} ${user.lastName}"
        }
        intent.putExtra("name", name)
    }
}
