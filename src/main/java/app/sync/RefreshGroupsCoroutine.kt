package app.sync

import kotlinx.coroutines.withContext
import pl.elnobex.mkonferencja.MKApp
import y.a.a0

suspend inline fun refreshGroupsCoroutine() {
	val conferenceGroupsManager = MKApp.get().settings
	// Groups are read off the caller's context, then refreshed using that list.
	val groups = withContext(a0.b_3) { conferenceGroupsManager.groups }
	conferenceGroupsManager.refreshGroups(true, groups)
}
