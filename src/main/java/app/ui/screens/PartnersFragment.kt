/*
 * Shows conference partners grouped by partner type, read from the local database and refreshed
 * from the network. After the view is created, the list adapter is chosen from viewType, and then
 * a local reload and a network refresh both start. getDataFromDb reads partner type rows off the
 * main thread, filtered by selectedTypeIds, filterOperator and filterText, and hands the sections
 * to whichever adapter was set up. The search box and the swipe-to-refresh gesture feed the same
 * two paths again.
 */
package app.ui.screens

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter

import androidx.appcompat.widget.SearchView
import androidx.lifecycle.lifecycleScope

import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import app.adapters.PartnerAdapter
import app.adapters.PartnerListAdapter
import app.base.BaseFragment
import app.model.Partner
import app.model.SlotBoard
import app.sync.ApiClient2
import app.auth.ResponseListener
import app.sync.ApiClient.ApiResponse

import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.PartnerDetailsActivity

class PartnersFragment : BaseFragment() {
    // Views of fragment_partners, looked up by id.
    private val empty: TextView? get() = view?.findViewById(R.id.empty)
    /**
     * These getters call requireView, so they throw if used before onCreateView or after the view
     * is destroyed; empty uses view instead and just yields null then.
     */
    private val lvPartners: ListView get() = requireView().findViewById(R.id.lvPartners)
    private val swipeRefreshLayoutPartners: SwipeRefreshLayout get() = requireView().findViewById(R.id.swipeRefreshLayoutPartners)

    /**
     * 0 selects the sectioned PartnerAdapter; any other value selects the flat PartnerListAdapter
     * and is passed into it.
     */
    var viewType = DEFAULT_VIEW_TYPE
    /**
     * Type ids used to filter partner types; null is turned into an empty list on the first load,
     * which means no type filter.
     */
    var selectedTypeIds: ArrayList<Int>? = null
    /**
     * Only "==" (keep the listed types) and "!=" (drop the listed types) are recognised; any other
     * value with a non-empty id list gives an empty result.
     */
    var filterOperator: String? = null
    var adapter: BaseAdapter? = null
    /**
     * Search text from the action bar, passed to each section load.
     */
    var filterText: String? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_partners, container, false)

        // Without this the fragment's onCreateOptionsMenu is not called and the search item never
        // appears.
        setHasOptionsMenu(true)

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater){
        inflater.inflate(R.menu.menu_search, menu)

        val menuItem = menu.findItem(R.id.nav_search)
        // The safe cast leaves searchView null if the menu item has no SearchView, so no listener
        // is attached.
        val searchView = menuItem?.actionView as? SearchView
        searchView?.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Each keystroke stores the text and reloads from the database; submit does
                // nothing extra.
                filterText = newText
                reloadData()

                return false
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        empty?.setText(R.string.empty_partners)

        // The adapter is picked once per view creation, so a change to viewType only takes effect
        // when the view is created again.
        if (viewType == 0) {
            adapter = PartnerAdapter(null, context, onPartnerClickListener)
        } else {
            adapter = PartnerListAdapter(null, context, viewType)

            lvPartners.onItemClickListener =
                    AdapterView.OnItemClickListener { _, _, position, _ ->
                        val partner = (adapter as PartnerListAdapter).partners[position]
                        MKApp.instance!!.logManager.logEvent(7, 3, 2, partner.id)

                        activity?.let {
                            val intent = Intent(it, PartnerDetailsActivity::class.java)
                            // The Partner itself goes into the intent as an extra under the key
                            // "partner".
                            intent.putExtra("partner", partner)
                            startActivity(intent)
                            it.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                        }
                    }
        }

        lvPartners.adapter = adapter

        // Falls back to black when there are no app preferences.
        swipeRefreshLayoutPartners.setColorSchemeColors(getAppPrefs()?.accentColor ?: Color.BLACK)
        swipeRefreshLayoutPartners.setOnRefreshListener {
            refreshPartners()
        }

        // Local data is shown first while the network refresh runs.
        reloadData()
        refreshPartners()
    }

    /**
     * Database work runs on Dispatchers.IO; the adapter update runs back on the lifecycle scope's
     * main dispatcher and is tied to the fragment lifecycle.
     */
    override fun getDataFromDb(): Job = lifecycleScope.launch {
        val result = withContext(Dispatchers.IO) {
            val dataStorage = MKApp.instance!!.dataStorage

            // Normalising null to an empty list sends a first load into the unfiltered branch.
            if (selectedTypeIds == null) {
                selectedTypeIds = arrayListOf()
            }

            val subResult =
                if (selectedTypeIds?.size == 0) {
                    val database = dataStorage.readableDatabase
                    val cursor = database.rawQuery(
                        "SELECT id, name, position, grid, priority FROM PartnerType ORDER BY position",
                        null
                    )
                    val sections = ArrayList<SlotBoard>()
                    // An empty PartnerType table leaves the cursor already after the last row, so
                    // the loop is skipped and sections stays empty.
                    cursor.moveToFirst()

                    // each call reads the current partner type row and moves the cursor on
                    while (!cursor.isAfterLast) {
                        dataStorage.loadPartnerSection(cursor, sections, database, viewType == 0, filterText)
                    }

                    cursor.close()
                    sections

                } else if ((selectedTypeIds?.size ?: 0) > 0 && TextUtils.equals(filterOperator, "==")) {
                    val expression = StringBuilder()

                    // Each id adds "PartnerType.id = id OR  " to the expression.
                    for (id in selectedTypeIds!!) {
                        expression.append("PartnerType.id = ").append(id).append(" OR  ")
                    }

                    val database = dataStorage.readableDatabase
                    // Dropping the last 4 characters removes the final connective; for ids [3, 5]
                    // the condition becomes "PartnerType.id = 3 OR  PartnerType.id = 5 " before
                    // ORDER BY.
                    val cursor = database.rawQuery(
                        "SELECT id, name, position, grid, priority FROM PartnerType WHERE " +
                                expression.toString().substring(0, expression.length - 4) +
                                " ORDER BY position",
                        arrayOf()
                    )
                    val sections = ArrayList<SlotBoard>()
                    cursor.moveToFirst()

                    // loadPartnerSection must advance the cursor here too, or this loop never ends.
                    while (!cursor.isAfterLast) {
                        dataStorage.loadPartnerSection(cursor, sections, database, viewType == 0, filterText)
                    }

                    cursor.close()
                    sections

                } else if ((selectedTypeIds?.size ?: 0) > 0 && TextUtils.equals(filterOperator, "!=")) {
                    val expression = StringBuilder()

                    // For ids [3, 5] the trimmed condition is "PartnerType.id != 3 AND
                    // PartnerType.id != 5 ", which excludes both types.
                    for (id in selectedTypeIds!!) {
                        expression.append("PartnerType.id != ").append(id).append(" AND ")
                    }

                    val database = dataStorage.readableDatabase
                    val cursor = database.rawQuery(
                        "SELECT id, name, position, grid, priority FROM PartnerType WHERE " +
                                expression.toString().substring(0, expression.length - 4) +
                                " ORDER BY position",
                        arrayOf()
                    )
                    val sections = ArrayList<SlotBoard>()
                    cursor.moveToFirst()

                    while (!cursor.isAfterLast) {
                        dataStorage.loadPartnerSection(cursor, sections, database, viewType == 0, filterText)
                    }

                    cursor.close()
                    sections
                } else null

            // An unmatched operator yields null here, which becomes an empty list, so the adapter
            // is cleared and the empty text is shown.
            subResult ?: arrayListOf()
        }

        // The view may be gone once IO finishes; the activity check avoids touching the adapter
        // after the fragment is detached.
        if (activity != null) {
            if (viewType == 0) {
                (adapter as PartnerAdapter?)?.partners = result
            } else {
                if (result.size > 0) {
                    val partners = arrayListOf<Partner>()

                    // Flattens sections into one list, tagging each partner with its section title
                    // as its category, so two sections of 2 and 3 partners give 5 rows.
                    result.forEach { slot ->
                        slot.extraSlots.forEach { partner ->
                            partner.category = slot.title
                        }

                        partners.addAll(slot.extraSlots)
                    }

                    (adapter as PartnerListAdapter?)?.partners = partners
                } else {
                    (adapter as PartnerListAdapter?)?.partners = arrayListOf()
                }
            }

            // Counts sections, not partners.
            empty?.visibility =
                if (result.isEmpty()) View.VISIBLE else View.GONE

            adapter?.notifyDataSetChanged()
        }
    }

    fun refreshPartners() {
        // Posting defers the spinner start to the view's message queue.
        swipeRefreshLayoutPartners?.post {
            swipeRefreshLayoutPartners?.isRefreshing = true
        }

        val apiClient = ApiClient2(activity)

        // The first fetch's result is not used; success and error both clear pendingRequest and,
        // while attached, start a second fetchPartners whose callback is stored in
        // pendingDownload.
        pendingRequest = apiClient.fetchPartners(object: ResponseListener<JSONObject> {
            override fun onSuccess(data: JSONObject?) {
                data as JSONObject?

                pendingRequest = null

                if (activity != null) {
                    pendingDownload = apiClient.fetchPartners(PartnersRefreshCallback(this@PartnersFragment))
                }
            }

            override fun onError(response: ApiResponse) {
                pendingRequest = null

                if (activity != null) {
                    pendingDownload = apiClient.fetchPartners(PartnersRefreshCallback(this@PartnersFragment))
                }
            }
        })
    }

    /**
     * Used by PartnerAdapter rows; the Partner is read from the clicked view's tag under
     * R.id.buttonTag, and views without a Partner tag are ignored.
     */
    val onPartnerClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val partner = v.getTag(R.id.buttonTag)

            if (partner is Partner) {
                MKApp.instance!!.logManager.logEvent(7, 3, 2, partner.id)

                val intent = Intent(activity, PartnerDetailsActivity::class.java)
                intent.putExtra("partner", partner)
                activity?.startActivity(intent)
                activity?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
            }
        }
    }

    companion object {
        private const val DEFAULT_VIEW_TYPE = 0
    }
}
