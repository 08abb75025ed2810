package app.ui.screens

import app.model.Session

/**
 * One day page of the agenda pager: the sessions of that day in the session list of
 * AgendaDetailFragment. AgendaFragment hands it the day's items, the module's display variant
 * (selectedGroup) and the favourites-only flag before it is shown, and loadItems refreshes an
 * existing page in place.
 */
class FirstAgendaDayFragment : AgendaDetailFragment() {
    /** The module's agenda display variant; picks the adapter's display mode. */
    var selectedGroup: Int
        get() = displayMode
        set(value) {
            displayMode = value
        }

    /** The day's sessions, shown once the view exists. */
    var items: ArrayList<Session>?
        get() = agendaItems
        set(value) {
            agendaItems = value
        }

    /** Whether only favourites are listed; chooses the empty-list message. */
    var hasFavorites: Boolean
        get() = favoritesOnly
        set(value) {
            favoritesOnly = value
        }

    fun loadItems(items: ArrayList<Session>?) {
        updateAgendaItems(items)
    }
}
