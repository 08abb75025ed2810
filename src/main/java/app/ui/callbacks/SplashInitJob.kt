/*
 * Runs the splash start-up on the IO dispatcher, then routes on the launching intent. The
 * background block makes sure an active group exists and sets up the API and slug. It starts a log
 * session keyed by the account slug and updates the install id and version code in the
 * publicConfig preferences. Only after that block returns are the intent extras read and
 * navigation started.
 */
package app.ui.callbacks

import android.text.TextUtils
import androidx.lifecycle.lifecycleScope
import app.model.ConferenceGroup
import app.sync.ConferenceRepository
import app.sync.PrefsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.SplashActivity
import java.util.UUID

/**
 * Start-up work of [SplashActivity]: prepares the default group and the local config in the background,
 * then opens the requested event or continues the start-up.
 */
class SplashInitJob(private val activity: SplashActivity) {

    suspend fun invokeSuspend() {
        withContext(Dispatchers.IO) {
            if (TextUtils.isEmpty("3983")) {
                throw AssertionError("GROUP_ID nie może być puste")
            }
            
            val app = MKApp.instance!!
            val settings = app.settings
            val activeGroup = settings.getActiveGroup()
            var newGroupGuid: String? = null
            
            // A new group with the fixed guid is saved and made active only when no active group
            // is stored; an existing active group is left as it is.
            if (activeGroup == null) {
                val group = ConferenceGroup()
                group.guid = "3983"
                val db = settings.dbHelper

                ConferenceRepository.GroupsDatabaseHelper.saveGroup(db, group)
                newGroupGuid = group.guid
            }

            if (newGroupGuid != null) {
                // Here we set the guid into active
                settings.setActiveGroupGuid(newGroupGuid)
            }

            app.initApiAndSlug()
            
            val accountInfo = app.accountInfo
            val deviceUuid = accountInfo.slug
            app.logManager.startSession(deviceUuid)

            val prefs = PrefsStore("publicConfig", false)
            val storedUuid = prefs.getString("uuid", "")
            // An absent or empty uuid gets a fresh random one and logs an event; later starts find
            // it set and skip this.
            if (storedUuid.isNullOrEmpty()) {
                val newUuid = UUID.randomUUID().toString()
                prefs.putString("uuid", newUuid)
                app.logManager.logEvent(0, 1, 0, 0)
            }

            // A missing version code counts as 1704, so only a stored lower value logs the event.
            // The value is then overwritten with 1704 on every start.
            val storedVersion = if (prefs.isSet("versionCode")) prefs.getInt("versionCode", 1704) else 1704
            if (storedVersion < 1704) {
                app.logManager.logEvent(0, 2, 0, 0)
            }
            prefs.putInt("versionCode", 1704)
        }

        val showLogoutNotif = activity.getIntent()?.getBooleanExtra("showInput", false) ?: false
        val deeplinkEventId = activity.getIntent()?.getStringExtra("guid")

        // A "guid" extra opens that event directly and skips initAppCoroutine.
        if (deeplinkEventId != null) {
            activity.launchData(deeplinkEventId, true)
        } else {
            activity.lifecycleScope.launch {
                initAppCoroutine(activity, deeplinkEventId, showLogoutNotif)
            }
        }
    }
}
