/*
 * Zero-argument function object that opens the module returned by findModule(8) through
 * MainActivity.openModule.
 */
package app.ui.callbacks

import pl.elnobex.mkonferencja.activities.MainActivity

class MainNavigationLambda(private val activity: MainActivity) : (() -> Unit) {
    override fun invoke() {
        MainActivity.openModule(activity, activity.findModule(8), false, true)
    }
}
