package app.ui.callbacks

import android.content.Intent
import pl.elnobex.mkonferencja.activities.ProfileActivity

/**
 * Adds the receiver id and the participant's name to an intent opened from the profile.
 */
class ProfileIntentExtras(private val activity: ProfileActivity) : (Intent) -> Unit {

    override fun invoke(intent: Intent) {
        intent.putExtra("receiverId", activity.currentUserId)
        // Falls back to displayName when firstName is null or empty; participant must be non-null,
        // as `!!` throws otherwise.
        val name = if (activity.participant?.firstName.isNullOrEmpty()) {
            activity.participant!!.displayName()
        } else {
            "${activity.participant!!.firstName} ${activity.participant!!.lastName}"
        }
        intent.putExtra("name", name)
    }
}
