/*
 * Runnable that starts event activation for a conference in the activity's lifecycleScope, so the
 * coroutine is cancelled when that activity is destroyed.
 */
package app.ui.callbacks

import androidx.lifecycle.lifecycleScope
import app.model.Conference
import kotlinx.coroutines.launch
import pl.elnobex.mkonferencja.activities.SplashActivity

class SplashInitRunnable(
    private val activity: SplashActivity,
    private val group: Conference
) : Runnable {

    override fun run() {
        val splash = activity
        val conference = group
        splash.lifecycleScope.launch {
            SplashActivateEventJob(splash, conference).activateEvent()
        }
    }
}
