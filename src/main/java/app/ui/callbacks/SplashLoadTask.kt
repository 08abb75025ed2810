/*
 * Runnable that launches the login flow for a conference group in the splash activity's
 * lifecycleScope, which cancels it on destroy.
 */
package app.ui.callbacks

import androidx.lifecycle.lifecycleScope
import app.model.ConferenceGroup
import kotlinx.coroutines.launch
import pl.elnobex.mkonferencja.activities.SplashActivity

class SplashLoadTask(
    private val activity: SplashActivity,
    private val item: ConferenceGroup
) : Runnable {
    override fun run() {
        activity.lifecycleScope.launch {
            SplashLoginCoroutine(activity, item).showLogin()
        }
    }
}
