package app.ui.callbacks

import app.model.Session
import app.sync.PrefsStore
import app.ui.screens.SettingsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.SpeakerActivity

/**
 * Adds an agenda item shown on a speaker's screen to the favorites or removes it from them, then
 * schedules the reminders again when the user wants reminders for favorites.
 */
class ChangeFavoriteCoroutine(
    private val activity: SpeakerActivity,
    private val favorite: Boolean,
    private val agendaItem: Session?
) {
    suspend fun invokeSuspend() {
        val item = agendaItem ?: return
        val db = MKApp.instance!!.dataStorage
        withContext(Dispatchers.IO) {
            if (favorite) {
                db.addAgendaFavorite(item.id)
                MKApp.instance!!.logManager.logEvent(3, 4, 3, item.id)
            } else {
                db.deleteAgendaFavorite(item.id)
            }
        }
        val configName = "config_" + MKApp.instance!!.accountInfo.slug
        if (PrefsStore(configName, false).getString("notify_type", "notify_type_none") == "notify_type_fav") {
            SettingsFragment.AlarmScheduler().scheduleAlarms(activity, 1, activity.appConfig?.timezone ?: "UTC")
        }
    }
}
