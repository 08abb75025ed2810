/*
 * Turns on the refresh spinner of the survey results screen, and does nothing if the
 * swipeRefreshLayout view is not found.
 */
package app.ui.callbacks

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.SurveyResultsActivity

class SurveyRefreshRunnable(private val activity: SurveyResultsActivity) : Runnable {
    override fun run() {
        activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.let {
            it.isRefreshing = true;
        }
    }
}
