/*
 * Chooses the splash screen's startup path: it ensures a conference group exists and stores the
 * active guid, then opens the active group or the login screen, or reveals the code-entry controls
 * and handles a code deep link. Settings access runs on Dispatchers.IO, while view work stays on
 * the caller's dispatcher, which must be the main thread.
 */
package app.ui.callbacks

import app.auth.UserService
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageButton
import app.model.ConferenceGroup
import app.sync.ConferenceRepository
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.SplashActivity
import unnamed.SplashClickListener

/* Suspend implementation of initApp using coroutines */
suspend fun initAppCoroutine(activity: SplashActivity, initialGuid: String?, skipLogin: Boolean) {
    // Load groups
    var groups = withContext(Dispatchers.IO) {
        // A null result from settings counts as an empty list in the size checks below.
        MKApp.instance!!.settings.allGroups
    }
    var guid = initialGuid

    // Initialize with default 3983 if no groups exist
    if ((groups?.size ?: 0) == 0) {
        val cg = ConferenceGroup()
        cg.guid = "3983"
        withContext(Dispatchers.IO) {
            ConferenceRepository.GroupsDatabaseHelper.saveGroup(MKApp.instance!!.settings.dbHelper, cg)
        }
        guid = cg.guid
        // Reload groups
        groups = withContext(Dispatchers.IO) {
            MKApp.instance!!.settings.allGroups
        }
    }

    // With a null guid the stored active group is left unchanged.
    if (guid != null) {
        val g = guid
        withContext(Dispatchers.IO) {
            MKApp.instance!!.settings.setActiveGroupGuid(g)
        }
    }

    val us = UserService(activity)
    // If this branch does not return, because skipLogin is true or there is neither a session nor
    // a group, the code-entry UI is shown instead.
    if (us.isLoggedIn() || (groups?.size ?: 0) != 0) {
        if (!skipLogin) { // open the active group, or the login screen when there is none
            activity.findViewById<ProgressBar>(R.id.progressBar)?.visibility = android.view.View.VISIBLE
            val g = withContext(Dispatchers.IO) {
                MKApp.instance!!.settings.activeGroup
            }
            if (g == null) {
                SplashLoginCoroutine(activity, null).showLogin()
            } else {
                activity.launchData(g!!.guid, true)
            }
            return
        }
    }

    val intent = activity.intent
    val d = intent.data
    // The card and buttons appear after 300 ms, but the deep link below is checked immediately,
    // before this runs.
    activity.handler.postDelayed(Runnable {
        activity.findViewById<ProgressBar>(R.id.progressBar)?.visibility = android.view.View.GONE
        activity.findViewById<MaterialCardView>(R.id.frameGuid)?.visibility = android.view.View.VISIBLE
        activity.findViewById<MaterialButton>(R.id.buttonCodeInfo)?.visibility = android.view.View.VISIBLE
        activity.findViewById<MaterialButton>(R.id.buttonGuid)
            ?.setOnClickListener(SplashClickListener(0, activity))
        activity.findViewById<AppCompatImageButton>(R.id.buttonGuidQR)
            .setOnClickListener(SplashClickListener(1, activity))
    }, 300)

    // Handle deep link if present
    if (d != null && d.toString().contains("code/")) {
        // Takes everything after the first "code/", so data ending in code/AB12 passes AB12.
        val code = d.toString().substring(d.toString().indexOf("code/") + 5)
        activity.checkConferenceCode(activity, code)
    }
}
