/*
 * A Runnable that moves from the splash screen to the event switcher, starting it as a new task
 * that clears the existing one, then sets slide transitions.
 */
package app.ui.callbacks

import android.content.Intent
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.EventSwitcherActivity
import pl.elnobex.mkonferencja.activities.SplashActivity

class SplashNavigationTask(val activity: SplashActivity?) : Runnable {
    override fun run() {

        if (activity != null) {
            val intent = Intent(activity.applicationContext, EventSwitcherActivity::class.java)
            NoOpIntentInitializer.invoke(intent)
            // CLEAR_TASK only takes effect together with NEW_TASK. Used as a pair, they replace
            // the whole back stack with the event switcher.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent, null)
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
        }
        activity!!.overridePendingTransition(
            R.anim.slide_from_left_to_center,
            R.anim.empty
        )
    }

    /**
     * An intent initializer that adds nothing to the intent.
     */
    object NoOpIntentInitializer : (Intent) -> Unit{
        override fun invoke(intent: Intent) {
            // Do nothing
        }
    }
}
