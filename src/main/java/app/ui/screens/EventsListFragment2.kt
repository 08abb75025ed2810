/*
 * Lists the conferences of one group from the local database, sorted and filtered by the stored
 * order and old-events choice, and opens the one the user taps. Loads run on the IO dispatcher and
 * then update the adapter and the empty-state text on the main thread. A server fetch in onResume
 * and a local "ACTION_REFRESH_GROUPS" broadcast both lead to reloadData. Tapping a code-protected
 * conference whose code is not yet confirmed opens a text-input dialog; any other tap stores the
 * conference as active and starts SplashActivity. Views are looked up once and kept in a map that
 * is cleared on pause and when the view is destroyed.
 */
package app.ui.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.adapters.EventsAdapter
import app.base.BaseFragment
import app.dialog.TextInputDialog
import app.model.Conference
import app.model.ConferenceGroup
import app.sync.ConferenceRepository
import app.sync.ErrorCallback
import app.sync.PrefsStore
import app.sync.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.SplashActivity

class EventsListFragment2 : BaseFragment() {

    /**
     * Set from outside the fragment; while null, onResume skips the server fetch and the database
     * query receives a null group.
     */
    var groupGuid: String? = null
    private var eventsAdapter: EventsAdapter? = null
    /**
     * Holds DEFAULT_ORDER only until the first load, which overwrites it from preferences.
     */
    private var eventsOrder: Int = DEFAULT_ORDER
    private var showOldEvents: Boolean = false
    /**
     * Created on first lookup; maps a view id to the view found in the current hierarchy.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Registered in onViewCreated and unregistered in onDestroyView, so it can trigger reloads
     * only while the view exists.
     */
    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            reloadData()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_events_list, container, false)
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(refreshReceiver)
        super.onDestroyView()
        // Clearing stops lookups from returning views of the destroyed hierarchy once the view is
        // created again.
        viewCache?.clear()
    }

    /**
     * A successful group fetch reloads the list from the database; both error overloads leave the
     * current list unchanged.
     */
    private val dataCallback = object : ErrorCallback {
        override fun onSuccess(data: JSONObject?) { reloadData() }
        override fun onError(error: ApiClient.ApiResponse) {
        }

        override fun onError(error: ConferenceGroup) {

        }
    }

    /**
     * The Job comes from lifecycleScope, so it is cancelled with the fragment's lifecycle, and the
     * caller can also cancel or join it.
     */
    override fun getDataFromDb(): Job {
        val prefs = PrefsStore("publicConfig", false)
        // Read on every load, so a reload after the sort sheet uses the new choice. The defaults
        // are order 0 and showing old events.
        eventsOrder = prefs.getInt("events_order", DEFAULT_ORDER)
        showOldEvents = prefs.getBoolean("events_show_old", true)
        return lifecycleScope.launch {
            val events: ArrayList<Conference>? = withContext(Dispatchers.IO) {
                val settings = MKApp.instance!!.settings
                ConferenceRepository.GroupsDatabaseHelper.queryConferencesForGroup(settings.dbHelper, groupGuid, eventsOrder, showOldEvents)
            }

            // The adapter is null until onViewCreated has run; in that case only the empty view is
            // updated.
            if (eventsAdapter != null) {
                eventsAdapter!!.items = events
                eventsAdapter!!.notifyDataSetChanged()
            }

            val emptyView = findCachedView(R.id.empty) as? TextView
            // A null result is treated like an empty one, so zero rows make the "no events" text
            // visible.
            if (events == null || events.isEmpty()) {
                emptyView?.visibility = View.VISIBLE
            } else {
                emptyView?.visibility = View.GONE
            }
        }
    }

    /**
     * A missing entry and an entry stored as null both trigger findViewById, so an id that was not
     * found is looked up again on every call. With no fragment view it returns null and caches
     * nothing.
     */
    fun findCachedView(viewId: Int): View? {
        var result: View? = null
        if (viewCache == null) {
            viewCache = HashMap()
        }
        if (viewCache!![viewId] == null) {
            if (view == null) return null
            result = view!!.findViewById(viewId)
            viewCache!![viewId] = result
        } else {
            result = viewCache!![viewId]
        }
        return result
    }

    /**
     * Persists the active group and conference and starts the log session on IO before any
     * activity is started, so SplashActivity runs after that state is written.
     */
    internal fun launchConference(event: Conference): Job {
        return lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                ConferenceRepository.setActiveGroup(context, event.groupGuid, event)
                MKApp.instance!!.settings.setActiveConference(event.groupGuid, event.slug)
                MKApp.instance!!.logManager.startSession(MKApp.instance!!.accountInfo.slug)
            }
            // The fragment may be detached by the time the IO work finishes; then nothing is
            // started.
            if (activity != null) {
                // Start the SplashActivity for this conference in a fresh task
                val intent = Intent(activity!!, SplashActivity::class.java).apply {
                    putExtra("conference", event)
                    // Clearing the task keeps Back from returning to this list.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                startActivity(intent, null)
                activity?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val settings = MKApp.instance!!.settings
        if (groupGuid != null) {
            // Runs on every resume, so the list is refreshed from the server each time the screen
            // returns.
            pendingRequest = settings
                .fetchGroup(groupGuid!!, dataCallback)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (findCachedView(R.id.empty) as? TextView)?.text = getString(R.string.no_events)

        eventsAdapter = EventsAdapter(context)
        (findCachedView(R.id.listViewEvents) as ListView).adapter = eventsAdapter

        (findCachedView(R.id.listViewEvents) as ListView).onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // Reads the item from the adapter at the tapped position and assumes its items
                    // list is non-null.
                    val clickedEvent = (parent.adapter as EventsAdapter).items!![position]
                    // Each conference has its own preferences file, e.g. slug "abc" gives
                    // "config_abc".
                    val participantCode = PrefsStore("config_${clickedEvent.slug}", false)
                    // The confirmed flag defaults to false, so a code-protected conference asks
                    // for the code until that flag is stored.
                    if (clickedEvent.securedByCode && !participantCode.getBoolean("accessCodeConfirmed", false)) {
                        val listener = CheckInPasswordCallback(this@EventsListFragment2, clickedEvent)
                        val cancelText = getString(R.string.cancel)
                        val okText = getString(R.string.ok)
                        val dialog = TextInputDialog()
                        dialog.listener = listener
                        dialog.title = cancelText
                        dialog.positiveText = okText
                        dialog.show(requireActivity().supportFragmentManager, "DialogInput")
                    } else {
                        launchConference(clickedEvent)
                    }
                }
            }

        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(refreshReceiver, IntentFilter("ACTION_REFRESH_GROUPS"))

        // Runs after the adapter is attached, so the first results reach the list.
        reloadData()
    }

    override fun onPauseHook() {
        // cleanup if needed
        viewCache?.clear()
    }

    companion object {
        const val DEFAULT_ORDER: Int = 0
    }
}
