/*
 * Clears the active conference on the IO dispatcher, then opens the event switcher as a fresh task
 * unless that screen is already resumed.
 */
package app.ui.callbacks

import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.EventSwitcherActivity
import pl.elnobex.mkonferencja.activities.MainActivity

class ClearConferenceExitCoroutine(private val activity: MainActivity?) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            MKApp.instance!!.settings.clearActiveConference()
        }
        if (!EventSwitcherActivity.isResumed) {
            activity?.let { a ->
                val switcherActivity = Intent(a.applicationContext, EventSwitcherActivity::class.java)
                // CLEAR_TASK with NEW_TASK drops the existing back stack so the switcher becomes
                // the only screen left.
                switcherActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        or Intent.FLAG_ACTIVITY_NEW_TASK)
                a.startActivity(switcherActivity, null)
                a.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
            }
        }
    }
}
