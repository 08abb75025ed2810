/*
 * Deletes the conference group at the event switcher's current tab: each of its conferences has
 * its caches cleared, and if one is the active conference the app state is reset and the active
 * slug cleared. The switcher then rereads the groups and rebuilds its pager from the first tab.
 * With no group left, a signed-in user is logged out through LogoutCallback, and anyone else is
 * sent to the splash screen.
 */
package app.ui.callbacks

import android.content.Intent
import android.text.TextUtils
import androidx.viewpager2.widget.ViewPager2
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.EventSwitcherActivity
import pl.elnobex.mkonferencja.activities.SplashActivity
import pl.elnobex.mkonferencja.manager.PushMessagingService
import app.auth.UserService

/**
 * Removes the selected conference group with its conferences; logs out when no group is left.
 */
class ConferenceDeleteTask(private val activity: EventSwitcherActivity) : () -> Unit {

    override fun invoke() {
        // The group is read before deletion, so conferenceGroups and currentPosition must still
        // describe the tab on screen.
        val groupId = activity.conferenceGroups!![activity.currentPosition].guid
        val app = MKApp.instance!!
        val conferences = app.settings.getConferencesForGroup(groupId)
        for (i in conferences!!.indices) {
            val conferenceId = conferences[i].slug
            app.userData.clearCachesFor(conferenceId)
            if (TextUtils.equals(app.accountInfo.slug, conferenceId)) {
                app.resetState(false)
                app.accountInfo.slug = null
            }
        }
        app.settings.deleteGroup(groupId)

        // Groups are reread after the delete so the checks below see only what remains.
        activity.conferenceGroups = app.settings.allGroups
        activity.updateTabVisibility()
        // The deleted tab's index may now be past the end, so the pager restarts at 0.
        activity.currentPosition = 0
        activity.setupViewPager()
        activity.hideDeleteMenuItem()

        val helper = UserService(activity)

        if (activity.conferenceGroups != null && activity.conferenceGroups!!
                .isEmpty() && helper.isLoggedIn
        ) {
            activity.showProgress(R.string.logout_in_progress)
            helper.sendLogout(
                PushMessagingService.getToken(),
                LogoutCallback(activity, helper)
            )
        } else if (activity.conferenceGroups!!.isEmpty()) {
            val intent = Intent(
                activity.applicationContext, SplashActivity::class.java
            )
            // Clearing the task leaves no way back to the emptied switcher.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity.startActivity(intent, null)
            activity.overridePendingTransition(
                R.anim.slide_in_right,
                R.anim.slide_from_center_to_left
            )
        } else {
            val viewPager = activity.findViewById<ViewPager2>(R.id.viewPagerEvents)
            viewPager?.adapter?.notifyDataSetChanged()
        }
    }
}
