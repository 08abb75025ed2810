package app.ui.screens

import app.model.Session
import app.sync.DatabaseHelper
import app.sync.PrefsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnobex.mkonferencja.MKApp

/**
 * Adds the given agenda item to the favorites or removes it from them:
 * - The database work runs on a background thread.
 * - When an item is removed while only favorites are shown, it is also taken out of the
 *   fragment's list and the list is refreshed.
 * - If the user wants reminders for favorites, the reminders are scheduled again.
 */
class ChangeFavoriteCoroutine (
    private val fragment: AgendaDetailFragment,
    private val favorite: Boolean,
    private val agendaItem: Session
) {
    /**
     * The catch below swallows any failure in the database or list steps, so the reminder step
     * after it still runs.
     */
    suspend fun invokeSuspend() {
        val db = MKApp.instance!!.dataStorage
        try {
            if (favorite) {
                // run the database work off the UI thread
                withContext(Dispatchers.IO) { AddFavoriteAction(db, agendaItem).run() }
            } else {
                // run the database work off the UI thread
                withContext(Dispatchers.IO) { RemoveFavoriteAction(db, agendaItem).run() }
                // drop the item from the list if only favorites are shown
                if (fragment.favoritesOnly) {
                    // Matched by id, so a Session object with the same id is found even if it is a
                    // different instance. Only the first match is removed.
                    fragment.agendaItems?.let {
                        val itemToDelete = it.firstOrNull { it.id == agendaItem.id }
                        if (itemToDelete != null) {
                            it.remove(itemToDelete)
                        }
                    }
                    // Called even when the list is null or held no matching item, so the list is
                    // refreshed either way.
                    fragment.updateAgendaItems(fragment.agendaItems)
                }
            }
        } catch (e: Exception) {
            // errors are ignored
        }
        // and if the user wants reminders for favorites, make that happen
        if (fragment.activity != null) {
            // Preferences are stored per conference id. When "notify_type" is unset it reads as
            // "notify_type_none", which leaves reminders off.
            val configNamePrefix = "config_"
            val configName = configNamePrefix + MKApp.instance!!.accountInfo.slug
            if (PrefsStore(configName, false).getString("notify_type", "notify_type_none") == "notify_type_fav") SettingsFragment.scheduler.scheduleAlarms(fragment.activity, 1, fragment.appPrefs?.timezone ?: "UTC")
        }
    }

    inner class AddFavoriteAction(
        private val db: DatabaseHelper,
        private val agendaItem: Session) {
        fun run() {
            db.addAgendaFavorite(agendaItem.id)
            // A stats event is logged only when an item is added, not when it is removed, and it
            // runs on the IO dispatcher.
            MKApp.instance!!.logManager.logEvent(3, 4, 3, agendaItem.id)
        }
    }

    inner class RemoveFavoriteAction(private val db: DatabaseHelper, private val agendaItem: Session) {
        fun run() {
            db.deleteAgendaFavorite(agendaItem.id)
        }
    }
}
