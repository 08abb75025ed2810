/*
 * Marks a group as active on the IO dispatcher, then fetches that group and routes the outcome.
 * Success starts InitConfJob in the splash lifecycle scope, a 901 error shows the denied screen,
 * other API errors show a connection error, and the group-carrying onError schedules
 * SplashLoadTask after 500 ms.
 */
package app.ui.callbacks

import androidx.lifecycle.lifecycleScope
import app.model.ConferenceGroup
import app.sync.ApiClient.ApiResponse
import app.sync.ConferenceRepository
import app.sync.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.SplashActivity

class LoadGroupsCoroutine(
        private val activity: SplashActivity,
        private val groupId: String) {
    suspend operator fun invoke() {
        // Declared outside withContext so the repository assigned on the IO thread can still be
        // used for the fetch.
        var repository: ConferenceRepository? = null
        withContext(Dispatchers.IO) {
            repository = MKApp.instance!!.settings
            repository?.setActiveGroupGuid(groupId)
        }

        repository?.fetchGroup(groupId, object : ErrorCallback {
            override fun onSuccess(response: JSONObject?) {
                // Launching in lifecycleScope ties InitConfJob to the splash activity, so it is
                // cancelled if that activity is destroyed.
                activity.lifecycleScope.launch {
                    InitConfJob(activity, groupId).run()
                }
            }

            override fun onError(error: ApiResponse) {
                val json = error.json
                if (json != null && json.toString().contains("901")) {
                    activity.showDeniedWithCode(activity, groupId)
                } else {
                    activity.showConnectionError(activity)
                }
            }

            override fun onError(group: ConferenceGroup) {
                activity.handler.postDelayed(SplashLoadTask(activity, group), 500)
            }
        })
    }

}
