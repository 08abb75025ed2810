/*
 * Lists surveys that have results and opens the question list for the tapped survey. onCreate
 * builds the list with an empty SurveyResultsAdapter and posts SurveyRefreshRunnable to the swipe
 * layout. It then sends one request for surveys-results.json in the account language, handing the
 * response to SurveyResultsCallback through ApiCallback. The click handler reads from surveyList
 * rather than from the adapter, and pendingRequest keeps the request so onDestroy can cancel it.
 */
package pl.elnobex.mkonferencja.activities

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import okhttp3.Call
import pl.mkonferencja.kikeevents.R
import app.base.BaseActivity
import pl.elnobex.mkonferencja.MKApp
import app.adapters.SurveyResultsAdapter
import app.ui.callbacks.SurveyRefreshRunnable
import app.ui.callbacks.SurveyResultsCallback
import app.model.SurveysItem
import app.model.SurveysResultsResponse
import app.sync.ApiCallback
import app.sync.SurveyApi
import app.ui.decoration.DividerItemDecoration

class SurveyResultsActivity : BaseActivity() {

    /**
     * Read by the click handler; it and its surveys list must be non-null by the time a row is
     * tapped, and their order must match the adapter's rows.
     */
    var surveyList: SurveysResultsResponse? = null
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    /**
     * Holds only the single fetch started in onCreate; unlike the chart screen, this one does not
     * poll.
     */
    var pendingRequest: Call? = null
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey_results)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        setTitle(R.string.survey_results)

        findViewById<RecyclerView>(R.id.recyclerViewSurveys)?.addItemDecoration(
            DividerItemDecoration(this)
        )
        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerViewSurveys)?.layoutManager = mLayoutManager

        val adapter = SurveyResultsAdapter(
            ArrayList(),
            object : SurveyResultsAdapter.OnItemClickListener {
                override fun onItemClick(i: Int) {
                    // i is the adapter position, used directly as an index into
                    // surveyList.surveys.
                    var s = surveyList!!.surveys!!.get(i)

                    var entry = this@SurveyResultsActivity
                    entry.let {
                        val intent = Intent(it, SurveyResultQuestionsActivity::class.java).apply {
                            // The key matches the one SurveyResultQuestionsActivity reads back.
                            putExtra(SurveysItem::class.simpleName, s as Parcelable)
                        }
                        it.startActivity(intent, null)
                        it.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                    }
                }
            })
        findViewById<RecyclerView>(R.id.recyclerViewSurveys)?.setAdapter(adapter)
        // swipe
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.post(SurveyRefreshRunnable(this))

        //load
        val api = SurveyApi(this)
        val listener = SurveyResultsCallback(this)
        // Both the API base URL and the language come from the app-wide account info, which must
        // be available at this point.
        val call = api.get("${MKApp.instance!!.accountInfo.userApiUrl}/surveys-results.json?lang=${MKApp.instance!!.accountInfo.language}")
        call.enqueue(ApiCallback(api, listener))
        pendingRequest = call
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the request if it is still running when the screen is destroyed.
        pendingRequest?.cancel()
    }

}
