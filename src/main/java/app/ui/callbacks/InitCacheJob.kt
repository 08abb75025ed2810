/*
 * Prepares a chosen conference on the splash screen: it shows the conference's image and stores it
 * as pending. On the IO dispatcher it then clears the topics in that conference's config and
 * applies the locale, and afterwards it decides whether start-up needs a login.
 */
package app.ui.callbacks

import app.auth.UserService
import app.model.Conference
import app.sync.LocaleUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.SplashActivity

class InitCacheJob(
    private val activity: SplashActivity,
    private val conference: Conference
) {
    suspend fun run() {
        activity.loadSplashImage(activity, conference)
        activity.pendingConference = conference
        val hasPendingActions = conference.securityMode != 0

        // Background work
        withContext(Dispatchers.IO) {
            val app = MKApp.instance!!
            val config = app.getAppConfigFor(conference.slug)
            config?.clearTopics()
            LocaleUtils.applyLocale(activity)
        }

        val userService = UserService(activity)

        // A login is required only when securityMode is nonzero; with 0 the app starts even when
        // nobody is logged in.
        if (hasPendingActions && !userService.isLoggedIn) {
            activity.startLoginScreen(activity, conference)
            return
        }

        StartAppCoroutine(activity).invokeSuspend()
    }
}
