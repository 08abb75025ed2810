/*
 * Fetches the conference from the API, only when none is stored locally. The database lookup runs
 * on the IO dispatcher, and the request starts back on the caller's context with a callback that
 * ignores the reply.
 */
package app.ui.callbacks

import app.sync.ApiClient2
import app.sync.DatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnobex.mkonferencja.activities.MainActivity

suspend fun MainActivity.checkConferenceInfo() {
    var fetchInfo = false
    withContext(Dispatchers.IO) {
        if (DatabaseHelper.getConference() == null) {
            fetchInfo = true
        }
    }
    if (fetchInfo) {
        ApiClient2(this).fetchConference(EmptyResponseCallback())
    }
}
