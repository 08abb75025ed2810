/*
 * Opens the video for the session shown on the agenda detail screen, choosing the player by the
 * session's capacity value. Value 0 starts the web video screen and 2 the native video screen,
 * both with sortOrder passed as roomId and a slide transition; value 1 opens Zoom through the
 * activity.
 */
package app.ui.callbacks

import android.content.Intent
import android.view.View
import app.auth.UserService
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.AgendaDetailActivity
import pl.elnobex.mkonferencja.activities.VideoActivity
import pl.elnobex.mkonferencja.activities.VideoWebActivity

class AgendaVideoClickListener(private val activity: AgendaDetailActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val agendaItem = activity.agendaItem
        // Nothing happens when no session is loaded or capacity is outside 0 to 2; the session's
        // language field is the target passed on in every branch.
        if (agendaItem != null) {
            val videoIntent: Intent
            val type = agendaItem.capacity
            when (type) {
                0 -> {
                    videoIntent = Intent(activity, VideoWebActivity::class.java)
                    videoIntent.putExtra("data", agendaItem.language)
                    videoIntent.putExtra("roomId", agendaItem.sortOrder)
                    activity.startActivity(videoIntent, null)
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                }
                1 -> {
                    val userService = UserService(activity)
                    // Guests pass a null name to openZoom, and a null language or subtitle is
                    // turned into an empty string.
                    var fullName: String? = null
                    if (userService.isLoggedIn()) {
                        fullName = userService.userProfile.displayName()
                    }
                    activity.openZoom(agendaItem.language ?: "", agendaItem.subtitle ?: "", fullName)
                }
                2 -> {
                    videoIntent = Intent(activity, VideoActivity::class.java)
                    videoIntent.putExtra("url", agendaItem.language)
                    videoIntent.putExtra("roomId", agendaItem.sortOrder)
                    activity.startActivity(videoIntent, null)
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                }
            }
        }
    }

}
