package app.ui.callbacks

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import pl.elnobex.mkonferencja.activities.SplashActivity

/**
 * Positive action of the access-denied dialog shown for an event code: continues on the splash
 * screen with that code's group and shows the code entry again, so another code can be given.
 */
class SplashContinueAction(
    private val activity: SplashActivity,
    private val guid: String?
) : () -> Unit {
    override fun invoke() {
        activity.lifecycleScope.launch {
            initAppCoroutine(activity, guid, true)
        }
    }
}
