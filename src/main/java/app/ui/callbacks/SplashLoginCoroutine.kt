/*
 * Leaves the splash screen for login, first reading the stored conference list on the IO
 * dispatcher. When at least one conference is stored, the event switcher is started beneath login,
 * so leaving login lands there; otherwise only login starts. The splash intent's extras and the
 * given group go to login, then the splash screen slides out and finishes.
 */
package app.ui.callbacks

import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.model.ConferenceGroup
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.EventSwitcherActivity
import pl.elnobex.mkonferencja.activities.LoginActivity
import pl.elnobex.mkonferencja.activities.SplashActivity

class SplashLoginCoroutine(private val activity: SplashActivity, private val group: ConferenceGroup?) {

    suspend fun showLogin() {
        val list = withContext(Dispatchers.IO) {
            MKApp.instance!!.settings.allConferences
        }
        // A null list counts as empty, so only login is started.
        val eventIntent = if (list?.size ?: 0 > 0)
            Intent(activity, EventSwitcherActivity::class.java)
        else null
        val extras = activity.intent.extras
        val loginIntent = Intent(activity, LoginActivity::class.java)
        loginIntent.apply { if (extras != null) putExtras(extras) }
        loginIntent.putExtra("group", group)
        eventIntent?.run {
            activity.startActivities(arrayOf(this, loginIntent))
        } ?: activity.startActivity(loginIntent)
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
        activity.finish()
    }
}
