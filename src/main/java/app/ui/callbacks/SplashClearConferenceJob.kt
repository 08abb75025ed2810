/*
 * Clears the stored active conference on the IO dispatcher, then finishes SplashActivity. finish
 * runs only after the clearing has returned, back on the caller's context, and MKApp.instance must
 * be non-null.
 */
package app.ui.callbacks

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.SplashActivity

class SplashClearConferenceJob(
    private val activity: SplashActivity,
) {
    suspend fun clearActiveConferenceAndExit() {
        withContext(Dispatchers.IO) {
            ClearConferenceInnerJob().run()
        }
        activity.finish()
    }

    class ClearConferenceInnerJob() {
        fun run() {
            val app = MKApp.instance!!
            app.settings.clearActiveConference()
        }
    }
}
