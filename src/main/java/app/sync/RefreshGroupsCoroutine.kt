/*
 * Reads all groups on the IO dispatcher, then passes them to refreshGroups(true, ...) on the
 * caller's dispatcher.
 */
package app.sync

import kotlinx.coroutines.withContext
import pl.elnobex.mkonferencja.MKApp
import kotlinx.coroutines.Dispatchers

suspend inline fun refreshGroupsCoroutine() {
	val conferenceGroupsManager = MKApp.instance!!.settings
	val groups = withContext(Dispatchers.IO) { conferenceGroupsManager.allGroups }
	conferenceGroupsManager.refreshGroups(true, groups)
}
