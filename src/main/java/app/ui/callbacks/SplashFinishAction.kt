/*
 * A function object that finishes the splash activity when invoked.
 */
package app.ui.callbacks

import pl.elnobex.mkonferencja.activities.SplashActivity

class SplashFinishAction(val activity: SplashActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
