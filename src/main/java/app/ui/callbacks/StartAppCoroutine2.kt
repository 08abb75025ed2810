/*
 * Finishes login by finding the conference for the account's slug and applying the locale on the
 * IO dispatcher. It then restarts the splash screen, passing the activity's group name and, when
 * one was found, that conference as extras.
 */
package app.ui.callbacks

import android.content.Intent
import app.model.Conference
import app.sync.LocaleUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.LoginActivity
import pl.elnobex.mkonferencja.activities.SplashActivity

class StartAppCoroutine2(private val activity: LoginActivity) {

    suspend fun run() {
        // This is assigned inside the IO block and read only after withContext returns, so the
        // lookup result is always in place before the intent is built.
        var selectedConference: Conference? = null

        withContext(Dispatchers.IO) {
                val slug = MKApp.instance!!.accountInfo.slug
                if (slug != null) {
                    selectedConference = MKApp.instance!!.settings.findConferenceBySlug(slug)
                }

                LocaleUtils.applyLocale(activity)
            }

        val intent = Intent(activity.applicationContext, SplashActivity::class.java)
        intent.putExtra("guid", activity.groupName)
        selectedConference?.let {
            intent.putExtra("conference", it)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent, null)
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }
}
