/*
 * Rebuilds the conference cache kept in DatabaseHelper's shared fields from the app's data
 * storage, then schedules SplashMainAppCoroutine. invokeSuspend must be called from a coroutine.
 * Loading runs on the IO dispatcher, while the next step is posted to the activity's handler and
 * launched in its lifecycleScope.
 */
package app.ui.callbacks

import androidx.lifecycle.lifecycleScope
import app.sync.DatabaseHelper
import app.sync.LocaleUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.SplashActivity

/**
 * Reloads the conference data off the main thread, then hands off to the next splash step after
 * remainingDelay().
 */
internal class StartAppCoroutine(private val activity: SplashActivity) {
	
	suspend fun invokeSuspend() {
		withContext(Dispatchers.IO) {
			
			MKApp.instance!!.appConfig?.clearTopics()
			
			LocaleUtils.applyLocale(activity)
			// Each cached field is reset to null before reloading, so a load that stops part way
			// leaves nulls rather than earlier data.
			DatabaseHelper.conference = null
			DatabaseHelper.agendaGroups = null
			DatabaseHelper.agendaCategories = null
			DatabaseHelper.tags = null
			DatabaseHelper.participants = null
			
			val start = System.currentTimeMillis()
			
			val dataStorage = MKApp.instance!!.dataStorage
			val conference = dataStorage.loadConference()
			DatabaseHelper.conference = conference
			// Addresses are attached only when a conference was loaded.
			if (conference != null) {
				conference.addresses = dataStorage.loadAddresses()
			}
			dataStorage.reloadTags()
			
			val groups = dataStorage.loadAgendaGroups()
			DatabaseHelper.filterAgendaGroups(groups)
			
			DatabaseHelper.agendaCategories = dataStorage.loadAgendaCategories()
			DatabaseHelper.participants = dataStorage.loadParticipants()
			
			val end = System.currentTimeMillis()
		}
		
		// The next step runs after remainingDelay() milliseconds, in a new coroutine on the
		// activity's lifecycleScope rather than in this one.
		activity.handler.postDelayed(
			Runnable {
				activity.lifecycleScope.launch {
					app.ui.callbacks.SplashMainAppCoroutine(activity).run()
				}
			},
			activity.remainingDelay()
		)
	}
	
}
