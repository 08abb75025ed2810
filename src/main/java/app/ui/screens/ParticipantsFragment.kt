/*
 * Shows participants in a ListView with pull-to-refresh, a search field and a sort toggle, and
 * opens a profile screen when a row is tapped. onViewCreated builds the adapter, restores the
 * saved sort order, wires the list and refresh listeners, then calls reloadData and
 * reloadParticipants. getDataFromDb reads rows on the IO dispatcher, either from the whole
 * participant table or from a set limited by participantsJson, and then hands the result to the
 * adapter on the main thread. Menu input updates searchQuery and orderType before reloading, and
 * views are looked up through findViewCached, whose map is emptied in onDestroyView and
 * onPauseHook.
 */
package app.ui.screens

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapters.SpeakerListAdapter
import app.base.BaseFragment
import app.model.Participant
import app.util.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.ProfileActivity

class ParticipantsFragment : BaseFragment() {
    /**
     * When non-null, this is parsed as a JSONArray and passed to the storage's including or
     * excluding queries, and it turns off adapter sorting.
     */
    var participantsJson: String? = null
    /**
     * This is read in getDataFromDb only when participantsJson is set: true selects the Excluding
     * queries and false selects the Including ones. In onViewCreated it turns off sorting even
     * when participantsJson is null.
     */
    var useAlternateSource: Boolean = false
    /**
     * The last loaded list, written on the IO thread and read afterwards on the main thread; it
     * stays null until the first load.
     */
    var participants: ArrayList<Participant>? = null
    var searchQuery: String? = null
    var adapter: SpeakerListAdapter? = null
    /**
     * 0 sorts by name and 1 puts points first; the value is saved under "participantsOrderType".
     */
    var orderType: Int = ORDER_DEFAULT
    /**
     * If this is set before onViewCreated, it replaces the default listener that opens the profile
     * screen.
     */
    var itemClickListener: AdapterView.OnItemClickListener? = null
    /**
     * Created lazily and keyed by view resource id.
     */
    var viewCache: HashMap<Int, View?>? = null

    companion object {
        private const val ORDER_DEFAULT = 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_speakers, container, false)

        setHasOptionsMenu(true)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Views from the destroyed hierarchy must not be returned once a new view is created.
        viewCache?.clear()
    }

    /**
     * This method will find the view that requested but this time caching it
     * in local hashmap so next time subsequent calls will be way faster
     */
    fun findViewCached(resId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var view: View? = viewCache!![resId]

        if (view == null) {
            // Without a root view this returns null and caches nothing.
            val root = this.view ?: return null

            view = root.findViewById(resId)

            // A null from findViewById is stored too, but since a null entry counts as a miss, the
            // lookup is retried on the next call.
            viewCache!![resId] = view
        }

        return view
    }

    fun reloadParticipants() {
        // Posting defers the spinner change to the view's message queue instead of applying it
        // right away.
        findViewCached(R.id.swipeRefreshLayoutSpeakers)?.post {
            (findViewCached(R.id.swipeRefreshLayoutSpeakers) as? SwipeRefreshLayout)?.isRefreshing = true
        }

        // The returned request is kept in pendingRequest, and the callback receives this fragment.
        pendingRequest = appStore.fetchParticipants(SpeakersRefreshCallback(this))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Items already in the menu are hidden so that only this screen's items stay visible.
        for (i in 0 until menu.size()) {
            menu.getItem(i).isVisible = false
        }

        inflater.inflate(R.menu.menu_participants, menu)

        if (menu.findItem(R.id.nav_order) != null) {
            // The sort item appears only when module 106 is enabled; with no appPrefs it stays
            // hidden.
            menu.findItem(R.id.nav_order).isVisible = appPrefs?.isModuleEnabled(106)
                    ?: false
        }

        val searchMenu = menu.findItem(R.id.nav_search)
        val searchView = searchMenu?.actionView as? SearchView

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Every text change stores the query and reloads the list, so filtering follows
                // each keystroke.
                searchQuery = newText

                reloadData()

                return false
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.nav_order) {
            // This toggles between 0 and 1; any value other than 0 switches back to the default.
            if (orderType == ORDER_DEFAULT) {
                orderType = 1

                AppUtils.showMessage(this,
                        getString(R.string.users_sort_points))
            } else {
                orderType = ORDER_DEFAULT

                AppUtils.showMessage(this,
                        getString(R.string.users_sort_default))
            }

            // Save preference for reuse later
            appPrefs?.let { it.prefs.putInt("participantsOrderType", orderType) }

            reloadData()
        }

        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (findViewCached(R.id.empty) as? TextView)?.setText(R.string.empty_participant)

        adapter = SpeakerListAdapter(
                activity, ArrayList())

        // Lists limited by participantsJson, or using the alternate source, are shown unsorted by
        // the adapter.
        if (participantsJson != null || useAlternateSource) {
            adapter?.sortEnabled = false
        }

        // Sorting by points is the default only when the module is enabled and the adapter allows sorting
        orderType = appPrefs?.let {
            // A saved value always wins. Without one, the default is 1 only if module 106 is
            // enabled and sorting is on, so with participantsJson set it falls back to 0.
            it.prefs.getInt("participantsOrderType",
                    if (appPrefs?.isModuleEnabled(106) == true && adapter?.sortEnabled == true) 1 else ORDER_DEFAULT)
        } ?: ORDER_DEFAULT

        (findViewCached(R.id.listViewSpeakers) as ListView).setAdapter(adapter)

        if (itemClickListener == null) {
            (findViewCached(R.id.listViewSpeakers) as ListView).onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int,
                                         id: Long) {
                    // The tapped position indexes the adapter's current list; a null entry does
                    // nothing.
                    val item = adapter?.speakers?.get(position)

                    if (item != null) {
                        // The row's speaker image is shared with the profile screen under the
                        // transition name "gallery".
                        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                                requireActivity(), view.findViewById<View>(
                                R.id.imageViewSpeaker), "gallery")
                        val bundle = options.toBundle()

                        if (activity != null) {
                            val intent = Intent(activity!!, ProfileActivity::class.java)
                            intent.putExtra("object", item)
                            startActivity(intent, bundle)
                            activity?.overridePendingTransition(R.anim.slide_in_right,
                                    R.anim.slide_from_center_to_left)
                        }
                    }
                }
            }
        } else {
            (findViewCached(R.id.listViewSpeakers) as ListView).onItemClickListener = itemClickListener
        }

        (findViewCached(R.id.swipeRefreshLayoutSpeakers) as SwipeRefreshLayout).setColorSchemeColors(
                MKApp.instance!!.appConfig?.accentColor ?: ContextCompat.getColor(
                        MKApp.instance!!, R.color.accent2)
        )
        (findViewCached(R.id.swipeRefreshLayoutSpeakers) as SwipeRefreshLayout).setOnRefreshListener(
                object : SwipeRefreshLayout.OnRefreshListener {
                    override fun onRefresh() {
                        // A pull gesture restarts the same refresh request as the initial load.
                        reloadParticipants()
                    }
                })

        // Local data is shown first, and then the refresh request is started with the spinner on.
        reloadData()
        reloadParticipants()
    }

    override fun getDataFromDb(): Job {
        return lifecycleScope.launch {
            // Load list items in background
            withContext(Dispatchers.IO) {
                val dbHelper = MKApp.instance!!.dataStorage

                if (participantsJson == null) {
                    // The query and order are copied into locals so that the background query uses
                    // one consistent pair even if the UI changes the fields meanwhile.
                    val query = searchQuery
                    val order = orderType

                    participants = if (TextUtils.isEmpty(query)) {
                        // An empty search lists every participant through the including query with
                        // an empty array and the chosen order.
                        dbHelper.listParticipantsIncluding(JSONArray(), order)
                    } else {
                        // For example, order 1 sorts highest points first, then by last name,
                        // first name and nick using localized collation.
                        val orderBy = if (order == 1)
                            "points DESC, lastName COLLATE LOCALIZED, firstName COLLATE LOCALIZED, nick COLLATE LOCALIZED"
                        else
                            "lastName COLLATE LOCALIZED, firstName COLLATE LOCALIZED, nick COLLATE LOCALIZED"
                        val database = dbHelper.readableDatabase
                        // For example, "Ann" becomes "%%ann%%". Matching it against lowercased
                        // columns gives a case-insensitive substring match.
                        val pattern = ("%%" + query + "%%").lowercase()
                        // name1 and name2 let a full name match in either "first last" or "last
                        // first" order. The pattern is bound nine times, once for each
                        // placeholder.
                        val cursor: Cursor = database.rawQuery(
                                "SELECT id, nick, firstName, lastName, title, bio, photo, socialFacebook, socialGoogle, socialTwitter, socialLinkedIn, socialEmail, socialYoutube, socialInstagram, points, phoneNumber, tags, socialLink, company, checkedIn, socialXing, socialEndomondo, vatId, (firstName || ' ' || lastName) AS name1, (lastName || ' ' || firstName) AS name2 FROM Participant  WHERE LOWER(nick) LIKE ? OR LOWER(firstName) LIKE ? OR LOWER(lastName) LIKE ? OR LOWER(name1) LIKE ? OR LOWER(name2) LIKE ? OR LOWER(bio) LIKE ? OR LOWER(title) LIKE ? OR LOWER(tags) LIKE ? OR LOWER(company) LIKE ? ORDER BY "
                                        + orderBy,
                                arrayOf(pattern, pattern, pattern, pattern, pattern, pattern, pattern, pattern, pattern))
                        val list = ArrayList<Participant>()
                        // An empty cursor reports isAfterLast right away, so the loop adds nothing
                        // and an empty list results.
                        cursor.moveToFirst()

                        while (!cursor.isAfterLast) {
                            list.add(dbHelper.readParticipant(cursor))
                            cursor.moveToNext()
                        }

                        cursor.close()
                        list
                    }
                } else {
                    try {
                        // These calls always pass order 0, so orderType does not affect the
                        // limited lists.
                        val excludedIncluded = JSONArray(participantsJson)

                        participants = if (useAlternateSource) {
                            if (TextUtils.isEmpty(searchQuery)) {
                                dbHelper.listParticipantsExcluding(excludedIncluded, 0)
                            } else {
                                dbHelper.searchParticipantsExcluding(
                                        searchQuery, excludedIncluded, 0)
                            }
                        } else {
                            if (TextUtils.isEmpty(searchQuery)) {
                                dbHelper.listParticipantsIncluding(excludedIncluded, 0)
                            } else {
                                dbHelper.searchParticipantsIncluding(
                                        searchQuery, excludedIncluded, 0)
                            }
                        }
                    } catch (e: Exception) {
                        // On a parse or query failure, participants keeps its previous value.
                        e.printStackTrace()
                    }
                }
            }

            // Update UI after loading data from database
            if (activity != null) {
                // Only an empty list shows the empty-state text; a null list hides it.
                if (participants?.size == 0) {
                    (findViewCached(R.id.empty) as? TextView)?.visibility = View.VISIBLE
                } else {
                    (findViewCached(R.id.empty) as? TextView)?.visibility = View.GONE
                }

                adapter?.setSpeakers(participants)
            }
        }
    }

    override fun onPauseHook() {
        // Clear cached views
        viewCache?.clear()
    }
}
