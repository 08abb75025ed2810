/*
 * Shows the published surveys kept in local storage, fetches updates from the server, and opens a
 * survey screen when an item is tapped. onViewCreated sets up the list, swipe-to-refresh, a local
 * broadcast receiver and an activity-result launcher, then calls reloadData and starts a fetch.
 * refreshSurveys lets only one fetch run at a time and reloads from storage after a successful
 * response. getDataFromDb queries the Survey table off the main thread and hands the rows to the
 * adapter on the main thread. View lookups go through a cache that is cleared on pause and when
 * the view is destroyed.
 */
package app.ui.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.SurveyActivity
import pl.elnobex.mkonferencja.activities.SurveyResultsActivity
import app.adapters.SurveyAdapter
import app.auth.ResponseListener
import app.auth.UserService
import app.base.BaseFragment
import app.model.Tournament
import app.sync.ApiClient
import app.sync.SurveyApi
import app.ui.decoration.DividerItemDecoration
import app.utils.AppUtils

class SurveyFragment : BaseFragment() {

    /**
     * Rows from the last database read; click positions are resolved against this list, not
     * against the adapter.
     */
    private var surveys: ArrayList<Tournament>? = null

    private var adapter: SurveyAdapter? = null

    private var refreshing = false
    /**
     * Position of a survey to open after the next successful fetch, with -1 meaning none. It
     * starts at 0, so the first successful fetch opens the survey at position 0 unless the value
     * is changed to -1 before then.
     */
    internal var pendingSurveyPosition: Int = DEFAULT_POSITION

    /**
     * Maps a view id to the view found for it; stays null until the first lookup.
     */
    private var viewCache: HashMap<Int, View?>? = null

    companion object {
        const val DEFAULT_POSITION = 0

    }

    /**
     * Registered for "survey.PUBLISH" in onViewCreated; each broadcast asks for a refresh, which
     * is dropped while a fetch is in flight.
     */
    private val publishReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshSurveys()
        }
    }

    /**
     * Launching through surveyLauncher routes the result back to the callback set in
     * onViewCreated, where RESULT_OK reloads the list.
     */
    private fun openSurvey(survey: Tournament?) {
        if (survey != null) {
            val instance = MKApp.instance!!
            instance.logManager.logEvent(12, 3, 2, survey.id)
            val intent = Intent(activity, SurveyActivity::class.java)
            intent.putExtra("surveyId", survey.id)
            surveyLauncher?.launch(intent)
            activity?.overridePendingTransition(
                R.anim.slide_in_right,
                R.anim.slide_from_center_to_left
            )
        }
    }

    private var surveyLauncher: androidx.activity.result.ActivityResultLauncher<android.content.Intent>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_survey, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in onViewCreated; clearing the cache drops views from the
        // destroyed layout so the next lookup finds the new ones.
        LocalBroadcastManager.getInstance(requireActivity())
            .unregisterReceiver(publishReceiver)
        viewCache?.clear()
    }

    override fun onPauseHook() {
        // Lookups after resume search the view tree again.
        viewCache?.clear()
    }

    /**
     * Cached findViewById lookup on the fragment's root view.
     */
    private fun findCachedView(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var view = cache[id]
        // A cached null counts as a miss, so an id that is absent from the layout is searched for
        // again on every call.
        if (view == null) {
            // Before the view exists or after it is destroyed, this returns null without storing
            // anything.
            val root = getView() ?: return null
            view = root.findViewById(id)
            cache[id] = view
        }
        return view
    }

    private fun refreshSurveys() {
        // Set until onSuccess or onError runs. While it is set, calls from the swipe, the publish broadcast
        // and the activity result return without fetching.
        if (refreshing) {
            return
        }
        refreshing = true

        (findCachedView(R.id.swipeRefreshLayout) as? SwipeRefreshLayout)?.post {
            (findCachedView(R.id.swipeRefreshLayout) as? SwipeRefreshLayout)?.isRefreshing = true
        }

        // Held until one of the callbacks sets it back to null.
        pendingRequest = SurveyApi(activity).fetchSurveys(object : ResponseListener<JSONObject> {
            override fun onSuccess(response: JSONObject?) {
                val json = response as JSONObject?
                refreshing = false
                pendingRequest = null
                // The activity check skips the work when the callback arrives after the fragment
                // has detached; setting -1 afterwards makes the open happen once.
                if (pendingSurveyPosition != -1 && activity != null) {
                    openSurvey(MKApp.instance!!.dataStorage.getSurvey(pendingSurveyPosition))
                    pendingSurveyPosition = -1
                }
                if (activity != null) {
                    // A null response leaves the list as it was but still stops the spinner.
                    if (json != null) {
                        reloadData()
                    }
                    (findCachedView(R.id.swipeRefreshLayout) as? SwipeRefreshLayout)?.isRefreshing = false
                }
            }

            // On failure the shown list is kept; only the guard and the spinner are reset.
            override fun onError(error: ApiClient.ApiResponse) {
                refreshing = false
                pendingRequest = null
                (findCachedView(R.id.swipeRefreshLayout) as? SwipeRefreshLayout)?.isRefreshing = false
            }
        })
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        findCachedView(R.id.empty)?.let { (it as? TextView)?.setText(R.string.empty_survey) }

        (findCachedView(R.id.recyclerViewSurveys) as? RecyclerView)?.setHasFixedSize(true)
        (findCachedView(R.id.recyclerViewSurveys) as? RecyclerView)?.addItemDecoration(
            DividerItemDecoration(
                requireContext()
            )
        )
        val linearLayoutManager = LinearLayoutManager(context)
        (findCachedView(R.id.recyclerViewSurveys) as? RecyclerView)?.layoutManager =
            linearLayoutManager

        // The adapter starts with the current list, which can still be null; getOrNull ignores a
        // tap at a position outside the last loaded list.
        adapter = SurveyAdapter(
            surveys,
            object : SurveyAdapter.OnSurveyClickListener {
                override fun onItemClick(position: Int) {
                    openSurvey(surveys?.getOrNull(position))
                }
            }
        )

        (findCachedView(R.id.recyclerViewSurveys) as? RecyclerView)?.adapter = adapter

        (findCachedView(R.id.swipeRefreshLayout) as? SwipeRefreshLayout)?.setOnRefreshListener {
            refreshSurveys()
        }

        // Stored rows are shown at once, before the network fetch returns.
        reloadData()
        refreshSurveys()

        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            publishReceiver,
            IntentFilter("survey.PUBLISH")
        )

        // The results button is shown only for the "ROLE_SPEAKER" role; TextUtils.equals returns
        // false for a null field instead of throwing.
        if (TextUtils.equals(UserService.getUserField("role"), "ROLE_SPEAKER")) {
            findCachedView(R.id.buttonResults)?.visibility = View.VISIBLE

            (findCachedView(R.id.buttonResults) as? MaterialButton)?.setOnClickListener {
                if (activity != null) {
                    startActivity(
                        Intent(requireActivity(), SurveyResultsActivity::class.java),
                        null
                    )
                    activity?.overridePendingTransition(
                        R.anim.slide_in_right,
                        R.anim.slide_from_center_to_left
                    )
                }
            }
        }

        // The accent colour is applied only when preferences are available.
        getAppPrefs()?.let { prefs ->
            findCachedView(R.id.swipeRefreshLayout)?.let {
                (it as? androidx.swiperefreshlayout.widget.SwipeRefreshLayout)
                    ?.setColorSchemeColors(prefs.accentColor)
            }

            AppUtils.tintButton(
                findCachedView(R.id.buttonResults) as com.google.android.material.button.MaterialButton,
                prefs.accentColor
            )
        }

        // Any result other than RESULT_OK from the survey screen leaves the list unchanged.
        surveyLauncher = registerForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                reloadData()
                refreshSurveys()
            }
        }
    }

    override fun getDataFromDb(): Job {
        return lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                val dataStorage = MKApp.instance!!.dataStorage
                val tmp_status = MKApp.instance!!.dataStorage
                // Keeps rows that are published and listed and whose endDate is either 0 (no end)
                // or not yet past, compared in seconds; for example, 12345678 ms gives the
                // argument "12345". Rows are ordered by startDate.
                var cursor = dataStorage.readableDatabase.rawQuery("SELECT * FROM Survey WHERE published = 1 AND inList = 1 AND (endDate == 0 OR endDate >= ?) ORDER BY startDate", arrayOf("" + System.currentTimeMillis() / 1000))
                // On an empty result isAfterLast is already true here, so the loop is skipped and
                // an empty list is returned.
                cursor.moveToFirst()
                val list: ArrayList<Tournament> = ArrayList()
                while (!cursor.isAfterLast) {
                    val tmp: Tournament = dataStorage.readSurvey(cursor)
                    list.add(tmp)
                    // Questions are loaded with one more query for each survey row.
                    tmp.rounds = dataStorage.loadSurveyQuestions(tmp.id)
                    val statusId: Int = tmp.status
                    // A nonzero status is looked up as an agenda item, and that item's title is
                    // stored in rules; 0 keeps whatever readSurvey set.
                    if (statusId != 0) {
                        val aitem = tmp_status.getAgendaItem(statusId)
                        tmp.rules = aitem.title
                    }
                    cursor.moveToNext()
                }
                cursor.close()
                // Assigned on the main thread below, where the views and the adapter are touched.
                list
            }
            surveys = loaded

            // The empty-state label is shown when the query returned no rows.
            if (surveys == null || surveys?.isEmpty() == true) {
                (findCachedView(R.id.empty) as? TextView)?.visibility = View.VISIBLE
            } else {
                (findCachedView(R.id.empty) as? TextView)?.visibility = View.GONE
            }
            // The adapter's items are replaced and the whole list is rebound.
            adapter?.let {
                it.items = surveys
                it.notifyDataSetChanged()
            }
        }
    }
}
