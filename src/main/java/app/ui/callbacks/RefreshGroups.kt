/*
 * Reads all groups on the IO dispatcher, then refreshes them on the caller's context, passing an
 * empty list when null came back.
 */
package app.ui.callbacks

import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnobex.mkonferencja.MKApp

class RefreshGroups {
    suspend operator fun invoke() {
        val settings = MKApp.instance!!.settings

        // Background fetches – off main thread
        var groups = withContext(Dispatchers.IO) { settings.allGroups }
        settings.refreshGroups(false, groups ?: ArrayList())
    }
}
