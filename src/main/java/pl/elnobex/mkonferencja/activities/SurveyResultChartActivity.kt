/*
 * Shows live results for one survey question and refreshes them every five seconds until the
 * screen is destroyed. onCreate reads the question and its text from the intent, sets up the list
 * with an empty chart adapter and starts loadResults. loadResults reschedules itself on a
 * main-looper handler and fetches the results JSON, and each successful response replaces the
 * adapter's answers. The single pendingRequest field lets each new poll, and onDestroy, cancel a
 * fetch that is still in flight.
 */
package pl.elnobex.mkonferencja.activities

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import okhttp3.Call
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import app.base.BaseActivity
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.adapters.SurveyResultQuestionChartAdapter
import app.model.QuestionResultResponse
import app.model.QuestionsItem
import app.sync.ApiClient
import app.sync.ResponseCallback
import app.sync.SurveyApi
import app.auth.ResponseListener
import app.ui.decoration.DividerItemDecoration

class SurveyResultChartActivity : BaseActivity() {

    /**
     * Bound to the main looper, so the repeated loadResults calls run on the UI thread; onDestroy
     * removes all its callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    var question: QuestionsItem? = null
    private var pendingRequest: Call? = null
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    /**
     * Cancels the previous fetch first, so at most one request from this loop is outstanding: if a
     * response takes longer than 5 s, the poll at t=5 s cancels the one started at t=0.
     */
    private fun loadResults() {
        pendingRequest?.cancel()

        // Planuj ponowne uruchomienie za 5 sekund
        handler.postDelayed({
            // Reposted before the fetch below is sent, so the loop keeps running whether that
            // request succeeds, fails or is cancelled.
            loadResults()
        }, 5000L)

        val api = SurveyApi(this)
        // Filled in only after the listener is built, so onError can tell whether pendingRequest
        // still points at this call or at a newer one.
        var thisCall: Call? = null
        val listener = object : ResponseListener<JSONObject> {
            override fun onSuccess(response: JSONObject?) {
                pendingRequest = null
                val json = response as JSONObject?
                val gson = Gson()
                // The adapter is touched only when answers is non-null; otherwise the previously
                // shown results stay on screen.
                val response = gson.fromJson(json?.toString() ?: "", QuestionResultResponse::class.java)
                if (response.answers != null) {
                    (findViewById<RecyclerView>(R.id.recyclerView)?.adapter as SurveyResultQuestionChartAdapter)?.apply {
                        items = response?.answers!!
                        notifyDataSetChanged()
                    }
                }
            }

            override fun onError(error: ApiClient.ApiResponse) {
                // Cleared only if no newer poll has replaced it, so a late error cannot drop the
                // handle of a fresher request.
                if (pendingRequest === thisCall) pendingRequest = null
            }
        }

        // question must already be set by onCreate; the URL combines the account's API base, the
        // question guid and the account language.
        val url = "${MKApp.instance!!.accountInfo.userApiUrl}/survey/${question!!.guid}/results.json?lang=${MKApp.instance!!.accountInfo.language}"
        val call = api.get(url)
        thisCall = call
        call.enqueue(ResponseCallback(api, listener))
        pendingRequest = call
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey_result_chart)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        setTitle(R.string.details)

        val name = intent.getStringExtra("name") ?: ""
        // The key is the class's simple name, matching what SurveyResultQuestionsActivity puts;
        // the cast fails if the extra is missing.
        question = intent.getParcelableExtra<Parcelable>(QuestionsItem::class.simpleName) as QuestionsItem

        findViewById<AppCompatTextView>(R.id.textViewQuestion).text = name
        findViewById<RecyclerView>(R.id.recyclerView)?.addItemDecoration(
            DividerItemDecoration(this)
        )
        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = mLayoutManager
        val adapter = SurveyResultQuestionChartAdapter(emptyList())
        findViewById<RecyclerView>(R.id.recyclerView)?.setAdapter(adapter)
        // Starts the five-second polling loop.
        loadResults()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Together with the next line, this cancels the in-flight fetch and removes the reposted
        // loadResults, so polling stops.
        pendingRequest?.cancel()
        handler.removeCallbacksAndMessages(null)
    }
}
