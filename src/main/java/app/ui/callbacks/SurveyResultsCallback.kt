/*
 * Fills the survey results screen from a server response. Both paths clear the activity's pending
 * request and stop the swipe-to-refresh spinner. On success, the JSON is also parsed with Gson
 * into the activity's survey list, and its surveys go to the existing list adapter.
 */
package app.ui.callbacks

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.auth.ResponseListener
import app.model.SurveysResultsResponse
import app.sync.ApiClient
import com.google.gson.Gson
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.SurveyResultsActivity
import app.adapters.SurveyResultsAdapter

class SurveyResultsCallback(private val activity: SurveyResultsActivity) : ResponseListener<JSONObject> {
    override fun onSuccess(data: JSONObject?) {
        val jsonData = data as JSONObject?
        activity.pendingRequest = null
        activity.surveyList = Gson().fromJson<SurveysResultsResponse>(
            jsonData.toString(),
            SurveysResultsResponse::class.java
        )
        val swipeRefreshLayout =
            activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout?.setRefreshing(false)
        // The adapter is updated only when the parsed response has a survey list. The cast needs
        // the RecyclerView to already hold a SurveyResultsAdapter, and notifyDataSetChanged
        // redraws every row.
        activity.surveyList?.surveys?.let { surveys ->
            val recyclerView =
                activity.findViewById<RecyclerView>(R.id.recyclerViewSurveys)
            val adapter = recyclerView?.getAdapter() as SurveyResultsAdapter
            adapter.setSurveyItems(surveys)
            adapter.notifyDataSetChanged()
            Unit
        }
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.pendingRequest = null
        val swipeRefreshLayout =
            activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout?.setRefreshing(false)
    }
}
