/*
 * Decides where the splash screen goes once startup data is read. run() loads the group's
 * conferences and the active conference on the IO dispatcher, then picks one path: load groups
 * when the list is empty, otherwise initialise the passed conference, else the active one, else
 * the only conference, else schedule navigation.
 */
package app.ui.callbacks

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.model.Conference
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.SplashActivity

// ============================================================================
// SplashActivity - Launch Coroutine
// ============================================================================

class SplashLaunchCoroutine(
    private val activity: SplashActivity,
    private val conferenceId: String,
    private val conference: Conference?
) {
    suspend fun run() {
        val app = MKApp.instance!!
        val db = app.settings
        var conferences: java.util.ArrayList<Conference>? = null
        var desiredConference: Conference? = null
        
        // Database reads happen off the main thread
        withContext(Dispatchers.IO) {
            conferences = db.getConferencesForGroup(conferenceId)
            desiredConference = db.activeConference
            if (desiredConference != null) {
                // The stored active conference is replaced by a fresh lookup by its slug; if that
                // returns null, the decision falls through to the list-based branches.
                desiredConference = db.findConferenceBySlug(desiredConference!!.slug)
            }
        }
        
        val conf = desiredConference
        val confCount = conferences?.size ?: 0
        
        if (confCount == 0) {
            // Launched as a separate coroutine on the activity's lifecycle scope, so run returns
            // without waiting for it.
            activity.lifecycleScope.launch { LoadGroupsCoroutine(activity, conferenceId)() }
        } else {
            val appSettings = app.getAppConfigFor(conference?.slug)
            val loadFromApi = appSettings?.prefs?.isSet("configData") ?: false
            
            // A conference whose app settings have configData set goes through scheduleSplashInit;
            // otherwise it is started directly with startInitConference.
            if (conference != null && loadFromApi) {
                activity.scheduleSplashInit(activity, conference)
            } else if (conference != null) {
                activity.startInitConference(conference, false)
            } else if (conf != null) {
                val confSettings = MKApp.instance!!.getAppConfigFor(conf.slug)
                val confLoadFromApi = confSettings?.prefs?.isSet("configData") ?: false
                if (confLoadFromApi) {
                    activity.scheduleSplashInit(activity, conf)
                } else {
                    activity.startInitConference(conf, false)
                }
            } else {
                val listSize = conferences?.size ?: 0
                // For example three conferences and no passed or active one schedule navigation,
                // while exactly one is started directly.
                if (listSize == 1) {
                    activity.startInitConference(conferences!![0], false)
                } else {
                    activity.scheduleNavigation(activity)
                }
            }
        }
    }
}
