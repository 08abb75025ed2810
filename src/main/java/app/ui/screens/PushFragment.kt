/*
 * Shows published push notifications, read from the local Notification table and refreshed from
 * the server. refreshPushes asks the server for notifications of the user's groups and calls
 * reloadData on success. getDataFromDb queries the table, fills the adapter and toggles the empty
 * text. The swipe gesture, a local broadcast and returning from the admin screen all call
 * refreshPushes. Views are found through a per-fragment cache that is cleared on pause and when
 * the view is destroyed.
 */
package app.ui.screens

import org.json.JSONObject
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapters.PushAdapter
import app.auth.ResponseListener
import app.auth.UserService
import app.base.BaseFragment
import app.model.Contact
import app.sync.ApiClient
import app.util.AppUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import java.util.ArrayList
import java.util.Date

class PushFragment : BaseFragment() {
    /**
     * Replaced as a whole by getDataFromDb. The adapter built in onViewCreated holds the initial
     * empty list until then.
     */
    var pushes: ArrayList<Contact>? = null
    var pushAdapter: PushAdapter? = null
    /**
     * Registered in onViewCreated. PushButtonClickListener reads it to open the admin screen.
     */
    var adminLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Maps view ids to found views, null entries included. It is cleared in onPauseHook and
     * onDestroyView so views from a destroyed layout are not handed out again.
     */
    var viewCache: HashMap<Int, View?>? = null

    /**
     * Registered for the local notification.VIEW broadcast in onViewCreated and unregistered in
     * onDestroyView, so each broadcast received while the view exists triggers a refresh.
     */
    val pushReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshPushes()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_push, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(pushReceiver)
        viewCache?.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The callback ignores the result code and always refreshes.
        adminLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { refreshPushes() }

        val emptyView = getCachedView(R.id.textViewEmptyPush) as TextView?
        emptyView?.setText(R.string.empty_push)

        pushes = ArrayList()
        pushAdapter = PushAdapter(pushes)

        val pushList = getCachedView(R.id.listViewPushes) as ListView
        pushList.adapter = pushAdapter

        val fabNewPush = getCachedView(R.id.fabNewPush) as FloatingActionButton?
        if (fabNewPush != null) {
            val app = MKApp.instance!!
            val appConfig = app.appConfig
            // The loaded config's accent colour wins; the resource colour is used only when no
            // config is loaded.
            val accent = appConfig?.accentColor ?: ContextCompat.getColor(MKApp.instance!!, R.color.accent2)
            AppUtils.tint(fabNewPush, accent)
        }

        val swipeRefreshLayout = getCachedView(R.id.swipeRefreshLayoutPush) as SwipeRefreshLayout?
        if (swipeRefreshLayout != null) {
            val app = MKApp.instance!!
            val appConfig = app.appConfig
            val accent = appConfig?.accentColor ?: ContextCompat.getColor(MKApp.instance!!, R.color.accent2)
            swipeRefreshLayout.setColorSchemeColors(accent)
        }

        val swipeRefresh = getCachedView(R.id.swipeRefreshLayoutPush) as SwipeRefreshLayout?
        swipeRefresh?.setOnRefreshListener {
            refreshPushes()
        }

        // Check if admin or pusher
        if (UserService.isAdmin() || TextUtils.equals(UserService.getUserField("role"), "ROLE_PUSHER")) {
            // For other users the floating button stays hidden. Only here is it shown and wired to
            // open the admin screen (type 0).
            val fabNewPushParentView = view.findViewById<FloatingActionButton>(R.id.fabNewPush)
            fabNewPushParentView.show()
            fabNewPushParentView.setOnClickListener(PushButtonClickListener(0, this))
        }

        // reloadData shows locally stored data at once. refreshPushes then fetches from the server
        // and reloads again on success.
        reloadData()
        refreshPushes()

        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(pushReceiver, IntentFilter("notification.VIEW"))

        // Push configuration button
        val config = getAppPrefs()
        // The configuration button appears only when app prefs exist and the module is enabled.
        // Otherwise it is removed from the layout with GONE.
        if (config != null && config.isModuleEnabled(113)) {
            (getCachedView(R.id.buttonConfigPush) as MaterialButton).visibility = View.VISIBLE
            (getCachedView(R.id.buttonConfigPush) as MaterialButton)
                .setOnClickListener(PushButtonClickListener(1, this))
        } else {
            (getCachedView(R.id.buttonConfigPush) as MaterialButton).visibility = View.GONE
        }
    }

    override fun onPauseHook() {
        viewCache?.clear()
    }

    /**
     * Creates the cache on first use, then returns the cached view or finds it under the
     * fragment's root and stores it. A null entry counts as a miss, so an id that is not found is
     * searched again on every call. Without a root view it returns null and caches nothing.
     */
    fun getCachedView(id: Int): View? {
        val cache = viewCache
        return if (cache != null) {
            if (cache[id] == null) {
                val root = getView()
                if (root != null) {
                    val v = root.findViewById<View?>(id)
                    cache[id] = v
                    return v
                }
                return null
            }
            cache[id]
        } else {
            val newCache = HashMap<Int, View?>()
            viewCache = newCache
            val root = getView()
            if (root != null) {
                val v = root.findViewById<View?>(id)
                newCache[id] = v
                return v
            }
            null
        }
    }

    /**
     * The query runs on the IO dispatcher. The list and empty-text updates run afterwards back in
     * lifecycleScope's main-thread context.
     */
    override fun getDataFromDb(): Job {
        return lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                val app = MKApp.instance!!
                val dbHelper = app.dataStorage
                val db = dbHelper.getReadableDatabase()
                val cursor = db.rawQuery(
                    "SELECT id, title, message, publishAt, groupIds FROM Notification WHERE publishAt <= ? ORDER BY publishAt DESC",
                    arrayOf<String?>((Date().getTime() / 1000L).toInt().toString())
                )
                // On an empty result the cursor is already after the last row, so the loop never
                // runs and the list stays empty.
                cursor.moveToFirst()
                val contacts = ArrayList<Contact>()

                while (!cursor.isAfterLast) {
                    // Notification columns are carried in Contact fields: title in name, message
                    // in phone, publishAt in type, group ids in address.
                    val contact = Contact()
                    contact.id = cursor.getLong(0)
                    contact.name = cursor.getString(1)
                    contact.phone = cursor.getString(2)
                    contact.type = cursor.getInt(3)
                    contact.address = cursor.getString(4)
                    contacts.add(contact)
                    cursor.moveToNext()
                }
                cursor.close()
                pushes = contacts
            }
            // Skipped if the fragment was detached while the query ran.
            if (activity != null) {
                val list = pushes
                if (list == null || list.isEmpty()) {
                    val emptyView = getCachedView(R.id.textViewEmptyPush) as TextView?
                    emptyView?.visibility = View.VISIBLE
                } else {
                    val emptyView = getCachedView(R.id.textViewEmptyPush) as TextView?
                    emptyView?.visibility = View.INVISIBLE
                }
                val adapter = pushAdapter
                // The adapter receives the new list instance rather than having its old list
                // changed.
                adapter?.items = pushes
                adapter?.notifyDataSetChanged()
            }
        }
    }

    fun refreshPushes() {
        // The spinner is shown before the request and hidden in both callbacks.
        val swipeLayout = getCachedView(R.id.swipeRefreshLayoutPush) as SwipeRefreshLayout?
        swipeLayout?.setRefreshing(true)

        val app = MKApp.instance!!
        val request = app.userData.fetchNotifications(UserService.getGroupsArray(), object : ResponseListener<JSONObject> {
            override fun onSuccess(response: JSONObject?) {
                // pendingRequest is cleared in both callbacks once the request ends.
                pendingRequest = null
                val swipe = getCachedView(R.id.swipeRefreshLayoutPush) as SwipeRefreshLayout?
                swipe?.isRefreshing = false
                reloadData()
            }

            override fun onError(response: ApiClient.ApiResponse) {
                pendingRequest = null
                val swipe = getCachedView(R.id.swipeRefreshLayoutPush) as SwipeRefreshLayout?
                swipe?.isRefreshing = false
            }
        })
        pendingRequest = request
    }
}
