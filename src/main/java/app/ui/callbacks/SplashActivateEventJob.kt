/*
 * Makes a conference the active one from the splash screen. The group and settings are written on
 * the IO dispatcher. Only after that finishes is InitCacheJob launched in the activity's
 * lifecycleScope, so it is cancelled along with the activity. activateEvent returns without
 * waiting for the cache job.
 */
package app.ui.callbacks

import androidx.lifecycle.lifecycleScope
import app.model.Conference
import app.sync.ConferenceRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.SplashActivity

class SplashActivateEventJob(
    private val activity: SplashActivity,
    private val event: Conference,
) {
    suspend fun activateEvent() {
        withContext(Dispatchers.IO) {
            ConferenceRepository.setActiveGroup(activity, event.groupGuid, event)
            val app = MKApp.instance!!
            app.settings.setActiveConference(event.groupGuid, event.slug)
        }
        activity.lifecycleScope.launch {
            InitCacheJob(activity, event).run()
        }
    }
}
