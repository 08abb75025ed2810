/*
 * Launches the job that clears the active conference and exits, in the splash activity's lifecycle
 * scope. invoke returns without waiting for it.
 */
package app.ui.callbacks

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import pl.elnobex.mkonferencja.activities.SplashActivity

class SplashStartCoroutineAction(
    val activity: SplashActivity
) : () -> Unit {
    override fun invoke() {
        activity.lifecycleScope.launch {
            SplashClearConferenceJob(activity).clearActiveConferenceAndExit()
        }
    }
}
