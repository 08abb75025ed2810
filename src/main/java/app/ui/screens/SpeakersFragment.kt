/*
 * Shows a searchable list of speakers, read from the local database on a background thread and
 * then handed to a SpeakerListAdapter2 on the main thread. The shared listMode chooses between a
 * flat filtered search and a list grouped by speaker category, with a header row before each
 * non-empty group. Typing in the search box, becoming visible and a finished network fetch all
 * call reloadData. Views are looked up through a cache that is cleared when the view is destroyed
 * or the pause hook runs. Tapping a non-header row opens SpeakerActivity with a shared-element
 * transition.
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
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapters.SpeakerListAdapter2
import app.auth.ResponseListener
import app.auth.UserService
import app.base.BaseFragment
import app.model.Speaker
import app.model.SpeakerCategory
import app.sync.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.SpeakerActivity

class SpeakersFragment : BaseFragment() {

    /**
     * Latest query result; null until the first load finishes.
     */
    private var speakers: ArrayList<Speaker>? = null
    private var filterText: String? = null
    /**
     * Category ids for the query; the grouped mode needs it non-null.
     */
    internal var selectedIds: ArrayList<Int>? = null
    /**
     * Either "==" to keep the listed ids or any other value to exclude them.
     */
    internal var filterCondition: String? = null
    private var adapter: SpeakerListAdapter2? = null
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * The database work runs on the IO dispatcher; the code after withContext resumes in
     * lifecycleScope on the main thread, where views may be touched.
     */
    override fun getDataFromDb(): Job = lifecycleScope.launch {
        withContext(Dispatchers.IO) {
            val dbHelper = MKApp.instance!!.dataStorage
            val sList: ArrayList<Speaker>
            if (listMode == 0) {
                sList = dbHelper.searchSpeakers(
                    appPrefs?.speakersOrder ?: 0,
                    filterText,
                    selectedIds,
                    filterCondition
                )
            } else {
                // filtering by speaker categories
                val ids = selectedIds!!
                val filterCondition1 = filterCondition
                val sbb = StringBuilder()
                for (i in ids.indices) {
                    val id = ids[i]
                    // Each term ends in four characters ("OR  " or "AND "), which the substring
                    // below cuts off.
                    sbb.append(if (TextUtils.equals(filterCondition1, "==")) "id = $id OR  " else "id != $id AND ")
                }

                // For ids [3, 5] with "==" the builder holds "id = 3 OR  id = 5 OR  ", which
                // becomes " WHERE id = 3 OR  id = 5 ". With no ids, all categories are read.
                val filterCondition =
                    if (sbb.isNotEmpty()) " WHERE " + sbb.toString().substring(0, sbb.length - 4) else " "

                val c = dbHelper.getReadableDatabase()
                    .rawQuery("SELECT * FROM SpeakerCategory $filterCondition ORDER BY position", null)
                // On an empty cursor isAfterLast is already true, so the loop is skipped.
                c.moveToFirst()
                val partial = ArrayList<SpeakerCategory>()
                // An entry with id 0 and an empty name is put first, so speakers matching category
                // 0 are grouped before the queried categories.
                val sc0 = SpeakerCategory()
                sc0.id = 0
                sc0.name = ""
                partial.add(sc0)
                try {
                while (!c.isAfterLast) {
                    val sc = SpeakerCategory()
                    sc.id = c.getInt(0) // id
                    sc.name = c.getString(2) // name
                    sc.bgHex = c.getString(3) // bgHex
                    sc.textHex = c.getString(4) // textHex
                    // Missing colours fall back to black background and white text.
                    if (TextUtils.isEmpty(sc.bgHex)) {
                        sc.bgHex = "#000000"
                    }
                    if (TextUtils.isEmpty(sc.textHex)) {
                        sc.textHex = "#FFFFFF"
                    }
                    // A "#" is added only when absent, so "FF0000" and "#FF0000" both parse;
                    // Color.parseColor throws on any other malformed value.
                    val firstBg = if (!sc.bgHex.contains("#")) "#" else ""
                    val secondBg = sc.bgHex
                    sc.bgColor = Color.parseColor(firstBg + secondBg)
                    val firstText = if (!sc.textHex.contains("#")) "#" else ""
                    val secondText = sc.textHex
                    sc.textColor = Color.parseColor(firstText + secondText)

                    partial.add(sc)
                    c.moveToNext()
                }
                } finally {
                    c.close()
                }

                // Each category runs its own "==" search with the current filter text, and empty
                // categories get no header.
                sList = ArrayList()
                val size = partial.size
                for (i in 0 until size) {
                    val scn = partial[i]
                    val list = ArrayList<Int>()
                    list.add(scn.id)
                    val results = dbHelper.searchSpeakers(
                        appPrefs?.speakersOrder ?: 0,
                        filterText,
                        list,
                        "=="
                    )
                    if (results.size > 0) {
                        // A header row is a Speaker flagged isHeader that carries the category's
                        // name and colours.
                        val dsh = Speaker()
                        dsh.isHeader = true
                        dsh.categoryName = scn.name
                        dsh.categoryBgColor = scn.bgColor
                        dsh.categoryTextColor = scn.textColor
                        sList.add(dsh)
                        sList.addAll(results)
                    }
                }
            }

            speakers = sList
        }

        // The view may be gone by the time the query returns.
        if (activity != null) {
            val sList = speakers
            val empty = findCachedView(R.id.empty) as TextView?
            if (sList != null && sList.isEmpty()) {
                empty?.visibility = View.VISIBLE
            } else {
                empty?.visibility = View.GONE
            }
            adapter?.speakers = speakers
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_search, menu)
        val searchItem = menu.findItem(R.id.nav_search)
        val searchView = searchItem?.getActionView() as? SearchView
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            // Each keystroke stores the text and triggers a new load.
            override fun onQueryTextChange(newText: String): Boolean {
                filterText = newText
                reloadData()
                return false
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_speakers, container, false)
        // Needed for onCreateOptionsMenu to be called.
        setHasOptionsMenu(true)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache?.clear()
    }

    /**
     * Returns null when the fragment has no view. A lookup that finds nothing is cached as null
     * and tried again on the next call.
     */
    fun findCachedView(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var v = cache[id]
        if (v == null) {
            val root = view ?: return null
            v = root.findViewById(id)
            cache[id] = v
        }
        return v
    }

    fun refreshSpeakers() {
        val srl = findCachedView(R.id.swipeRefreshLayoutSpeakers) as SwipeRefreshLayout?
        srl?.post { (findCachedView(R.id.swipeRefreshLayoutSpeakers) as SwipeRefreshLayout?)?.isRefreshing = true }

        // Successes and errors both clear pendingRequest and stop the spinner; only a non-null
        // response on an attached fragment reloads the list.
        pendingRequest = appStore.fetchAgenda(UserService.getGroupsArray(), object : ResponseListener<JSONObject> {
            override fun onSuccess(data: JSONObject?) {
                val json = data as JSONObject?
                pendingRequest = null
                (findCachedView(R.id.swipeRefreshLayoutSpeakers) as SwipeRefreshLayout?)?.isRefreshing = false
                if (activity != null && json != null) {
                    reloadData()
                }
            }

            override fun onError(error: ApiClient.ApiResponse) {
                pendingRequest = null
                (findCachedView(R.id.swipeRefreshLayoutSpeakers) as SwipeRefreshLayout?)?.isRefreshing = false
            }
        })
    }

    /**
     * Reloads whenever the fragment is shown again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            filterText = filterText
            reloadData()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val empty = findCachedView(R.id.empty) as TextView?
        empty?.setText(R.string.empty)

        val currentActivity = requireActivity()

        adapter = SpeakerListAdapter2(currentActivity, ArrayList<Speaker>())
        (findCachedView(R.id.listViewSpeakers) as ListView).setAdapter(adapter)
        (findCachedView(R.id.listViewSpeakers) as ListView).setOnItemClickListener(
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                    // The click position indexes the adapter's current list, which includes header
                    // rows.
                    val speaker = adapter?.let { it.speakers!![i] } ?: return
                    if (speaker.isHeader) {
                        return
                    }

                    MKApp.instance!!.logManager.logEvent(6, 3, 2, speaker.id)

                    // The tapped row's speaker image is shared with the next activity under the
                    // name "gallery".
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        requireActivity(),
                        view.findViewById(R.id.imageViewSpeaker),
                        "gallery"
                    )
                    val b = options.toBundle()
                    val act = activity ?: return

                    val intent = Intent(act, SpeakerActivity::class.java)
                    // The speaker object itself is passed to SpeakerActivity under "tag_speaker".
                    intent.putExtra("tag_speaker", speaker)
                    startActivity(intent, b)
                    act.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                }
            })

        (findCachedView(R.id.swipeRefreshLayoutSpeakers) as SwipeRefreshLayout).setColorSchemeColors(
            appPrefs?.accentColor ?: Color.BLACK
        )
        (findCachedView(R.id.swipeRefreshLayoutSpeakers) as SwipeRefreshLayout).setOnRefreshListener {
            if (Companion.listMode == 0) {
                refreshSpeakers()
            } else {
                refreshSpeakers()
            }
        }

        // Local data is shown first, then a network fetch refreshes it.
        reloadData()
        refreshSpeakers()
    }

    override fun onPauseHook() {
        // Dropping cached views avoids handing back views from a layout that is no longer
        // attached.
        viewCache?.clear()
    }

    companion object {
        /**
         * Shared by every instance: 0 selects the flat search, any other value the
         * category-grouped list.
         */
        var listMode = 0
    }
}
