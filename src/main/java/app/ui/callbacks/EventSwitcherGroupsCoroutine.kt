/*
 * Sets a fixed active group and reloads all groups on the IO dispatcher, then rebuilds the event
 * switcher's pager, tabs and delete menu item.
 */
package app.ui.callbacks

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.EventSwitcherActivity

suspend fun EventSwitcherGroupsCoroutine(activity: EventSwitcherActivity) {

    // The UI calls below run only after this block returns.
    withContext(Dispatchers.IO) {
        MKApp.instance!!.settings.setActiveGroupGuid("3983")
        activity.conferenceGroups = MKApp.instance!!.settings.allGroups
    }

    activity.setupViewPager()
    activity.updateTabVisibility()
    activity.hideDeleteMenuItem()
}
