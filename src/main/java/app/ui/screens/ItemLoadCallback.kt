/*
 * Handles the reply to a request started from the QR scanner screen. On success it ignores the
 * response body, looks the tag up in the local database and opens the matching survey, or shows an
 * alert if none exists. Both callbacks first clear the fragment's pendingRequest, skip all UI work
 * once the fragment has no activity, and end by calling scheduleHideDelay with lastUpdated.
 */
package app.ui.screens

import app.auth.ResponseListener
import app.model.Tournament
import app.sync.ApiClient.ApiResponse
import app.sync.DatabaseHelper
import app.util.AppUtils
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R

class ItemLoadCallback(
    private val detailFragment: QrScannerFragment,
    private val resultHolder: Ref.ObjectRef<Tournament?>,
    private val dataSource: DatabaseHelper?,
    private val itemId: String?,
    private val lastUpdated: Long
) : ResponseListener<JSONObject> {
    override fun onSuccess(response: JSONObject?) {
        detailFragment.pendingRequest = null
        if (detailFragment.activity != null) {
            // The found survey, or null, is written into the shared holder, so any code holding
            // the same Ref sees it. dataSource must be non-null here because of the !!.
            resultHolder.element = dataSource!!.getSurveyByTag(itemId)
            val tournamentItem =
                resultHolder.element as Tournament?
            if (tournamentItem != null) {
                // Only the survey id is passed on; a tag with no survey shows the error/empty
                // alert instead.
                detailFragment.openSurvey(tournamentItem.id)
            } else {
                AppUtils.showAlert(
                    detailFragment,
                    detailFragment.getString(R.string.error),
                    detailFragment.getString(R.string.empty),
                    null,
                    detailFragment.getString(R.string.ok),
                    null,
                    null,
                    null,
                    null,
                    null
                )
            }

            // Runs for both the found and the not-found case, so one successful reply schedules
            // the hide delay exactly once.
            detailFragment.scheduleHideDelay(lastUpdated)
        }
    }

    override fun onError(errorResponse: ApiResponse) {
        detailFragment.pendingRequest = null
        if (detailFragment.activity != null) {
            // An error body containing "End of input" is treated as an empty result, not a
            // connection failure. It schedules the hide delay before returning.
            if ((errorResponse.json != null) && errorResponse.json.toString()
                    .contains("End of input")
            ) {
                AppUtils.showAlert(
                    detailFragment,
                    detailFragment.getString(R.string.error),
                    detailFragment.getString(R.string.empty),
                    null,
                    detailFragment.getString(R.string.ok),
                    null,
                    null,
                    null,
                    null,
                    null
                )
                detailFragment.scheduleHideDelay(lastUpdated)
                return
            }
            // Any other error, including one with no JSON body at all, is reported as a connection
            // problem.
            AppUtils.showAlert(
                detailFragment,
                detailFragment.getString(R.string.error),
                detailFragment.getString(R.string.error_connection),
                null,
                detailFragment.getString(R.string.ok),
                null,
                null,
                null,
                null,
                null
            )
            detailFragment.scheduleHideDelay(lastUpdated)
        }
    }
}
