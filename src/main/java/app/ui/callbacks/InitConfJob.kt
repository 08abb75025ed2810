/*
 * Loads the conferences of a group off the main thread; when exactly one exists it is started
 * directly, and in every other case the activity schedules navigation.
 */
package app.ui.callbacks

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.SplashActivity

class InitConfJob(
    private val activity: SplashActivity,
    private val group: String
) {
    suspend fun run() {
        // get conferences in this group – off main thread
        val result = withContext(Dispatchers.IO) {
            val app = MKApp.instance!!
            app.settings.getConferencesForGroup(group)
        }

        val list = result
        // A null result counts as 0, so null, empty and multi-conference results all reach
        // scheduleNavigation, and only size 1 goes straight in.
        val listSize = if (list != null) list.size else 0

        if (listSize == 1) {
            activity.startTime = System.currentTimeMillis()
            val conference = list!![0]
            activity.startInitConference(conference, false)
        } else {
            activity.scheduleNavigation(activity)
        }
    }
}
