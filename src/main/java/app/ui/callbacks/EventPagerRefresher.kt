package app.ui.callbacks

import androidx.viewpager2.widget.ViewPager2
import app.dialog.SortEventsSheet
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.EventSwitcherActivity

class EventPagerRefresher(private val activity: EventSwitcherActivity) : SortEventsSheet.SortListener {
    override fun onSortChanged() {
        // Rebinds every page so each one picks up the new sort order; does nothing if the pager or
        // adapter is missing.
        activity.findViewById<ViewPager2?>(R.id.viewPagerEvents)?.adapter?.notifyDataSetChanged()
    }
}
