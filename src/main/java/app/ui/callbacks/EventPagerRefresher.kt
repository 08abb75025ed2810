package app.ui.callbacks

import app.dialog.SortEventsSheet
import app.ui.screens.EventsListFragment2
import pl.elnobex.mkonferencja.activities.EventSwitcherActivity

class EventPagerRefresher(private val activity: EventSwitcherActivity) : SortEventsSheet.SortListener {
    override fun onSortChanged() {
        // Reloads every open page, each one reading the stored sort order and past-events flag
        // anew; the pager's notifyDataSetChanged would keep the pages' fragments as they are.
        activity.supportFragmentManager.fragments.filterIsInstance<EventsListFragment2>().forEach { it.reloadData() }
    }
}
