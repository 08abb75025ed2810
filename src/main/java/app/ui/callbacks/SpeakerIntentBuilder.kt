/*
 * Fills an Intent with the speaker's user id as receiverId and a name for the chat.
 */
package app.ui.callbacks

import android.content.Intent
import app.util.isEmptyText
import pl.elnobex.mkonferencja.activities.SpeakerActivity

internal class SpeakerIntentBuilder(private val activity: SpeakerActivity) : (Intent) -> Unit {
	
	override fun invoke(intent: Intent) {
		intent.putExtra("receiverId", activity.speaker!!.userId)
		intent.putExtra(
			"name",
			if (isEmptyText(activity.chat?.firstName)) {
				activity.chat!!.displayName()
			} else {
				activity.chat!!.firstName + " " + activity.chat!!.lastName
			}
		)
	}
}
