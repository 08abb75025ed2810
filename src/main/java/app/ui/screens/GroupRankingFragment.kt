/*
 * Shows the user groups ranking in a pull-to-refresh list. onViewCreated attaches an adapter
 * holding an empty array, tints the refresh spinner, wires swipes to loadGroupRanking and runs it
 * once. Each load turns the spinner on, sends a GET for user-groups-ranking.json through
 * TokenResponseHandler and keeps the call in pendingRequest. The callback clears pendingRequest,
 * puts the groups, sorted with GamificationPointsComparator, into the adapter and turns the
 * spinner off.
 */
package app.ui.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapters.GroupRankingAdapter
import app.auth.ResponseListener
import app.auth.TokenResponseHandler
import app.auth.UserService
import app.base.BaseFragment
import app.sync.ApiClient
import common.config.LogMessage
import org.json.JSONArray
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

class GroupRankingFragment : BaseFragment() {

    companion object {
        val DEFAULT_FLAG: Int = 0
    }

    var groupAdapter: GroupRankingAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_group_ranking, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.groupAdapter = GroupRankingAdapter(JSONArray(), activity)
        (requireView().findViewById<View>(R.id.listViewGroupRanking) as ListView).adapter = this.groupAdapter
        requireView().findViewById<TextView>(R.id.empty)?.setText(R.string.empty)
        val refreshView = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutGroupRanking)
        val app = MKApp.instance!!
        // Uses the config accent color when set, otherwise accent2 from resources.
        val accentColor = app.appConfig?.accentColor ?: ContextCompat.getColor(app, R.color.accent2)
        refreshView.setColorSchemeColors(accentColor)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutGroupRanking)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    loadGroupRanking()
                }
            })
        loadGroupRanking()
    }

    fun loadGroupRanking() {
        // The spinner is turned on through post, so the call runs from the view's message queue
        // rather than right away; with no view, the spinner is not touched.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutGroupRanking)?.post(object : Runnable {
            override fun run() {
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutGroupRanking)?.setRefreshing(true)
            }
        })

        val userService = UserService(activity)
        val callback = object : ResponseListener<JSONObject> {

            override fun onSuccess(responseObject: JSONObject?) {
                val response = responseObject as JSONObject?
                pendingRequest = null
                // When the fragment is detached, the reply is dropped and the spinner is left as
                // it is.
                if (activity == null) return

                var groups = response?.optJSONArray("groups")
                // JSONArray cannot sort itself, so the entries are copied into a list, sorted, and
                // copied into a new array; an empty array skips this step.
                if (groups != null && groups.length() > 0) {
                    val sortedGroups = JSONArray()
                    val list = ArrayList<JSONObject>()
                    for (index in 0 until groups.length()) {
                        list.add(groups.optJSONObject(index))
                    }
                    list.sortWith(GamificationPointsComparator)
                    for (index in list.indices) {
                        sortedGroups.put(list[index])
                    }
                    groups = sortedGroups
                }

                // A null reply or a missing "groups" key clears the list instead of keeping the
                // old rows.
                if (groups == null) {
                    groups = JSONArray()
                }

                groupAdapter?.groups = groups
                groupAdapter?.notifyDataSetChanged()

                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutGroupRanking)?.setRefreshing(false)
            }

            override fun onError(error: ApiClient.ApiResponse) {
                // On failure the previous rows stay shown; only the spinner stops.
                pendingRequest = null
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutGroupRanking)?.setRefreshing(false)
            }
        }

        val call = userService.get(
            LogMessage.apiConfig(MKApp.instance!!).baseUrl + "/user-groups-ranking.json" + userService.buildLangQuery()
        )
        call.enqueue(TokenResponseHandler(userService, callback))
        pendingRequest = call
    }
}
