/*
 * Shows a list of contacts read from the local SQLite `Contact` table and refreshes it from the
 * network with pull-to-refresh. `onViewCreated` builds the adapter, then calls `reloadData` to
 * show stored rows and `refreshContacts` to start a fetch for the user's groups. A successful
 * fetch calls `reloadData` again. `getDataFromDb` reads the table on the IO dispatcher into
 * `contacts`, then back on the lifecycle scope toggles the empty label and hands the list to the
 * adapter. `contacts`, `adapter` and the inherited `pendingRequest` are the state these steps
 * share.
 */
package app.ui.screens

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapters.ContactAdapter
import app.auth.ResponseListener
import app.auth.UserService
import app.base.BaseFragment
import app.model.Contact2
import app.sync.ApiClient
import app.utils.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.GalleryDetailActivity

class ContactFragment : BaseFragment() {
    /**
     * Stays null until the first database read finishes, so the adapter built in onViewCreated may
     * start with null and get its list later in getDataFromDb.
     */
    private var contacts: ArrayList<Contact2>? = null
    private var adapter: ContactAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contact, container, false)
    }

    /**
     * Clears pendingRequest and hides the spinner on both success and error, but only reloads
     * local rows when the response body is non-null and the fragment still has an activity.
     */
    fun refreshContacts() {
        val swipe = view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutContacts)
        // Posting delays setting the flag until the view's message queue runs, after the current
        // call (such as onViewCreated) returns and the layout can be drawn.
        swipe?.post { view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutContacts)?.isRefreshing = true }
        pendingRequest = appStore!!.fetchContacts(UserService.getGroupsArray(), object : ResponseListener<JSONObject> {
            override fun onSuccess(result: JSONObject?) {
                val json = result as JSONObject?
                pendingRequest = null

                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutContacts)?.isRefreshing = false

                // The callback can arrive after the fragment is detached, and reloading then would
                // act on a fragment with no activity.
                if (activity != null) {
                    if (json != null) {
                        reloadData()
                    }
                }
            }

            override fun onError(error: ApiClient.ApiResponse) {
                pendingRequest = null
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutContacts)?.isRefreshing = false
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The empty label stays hidden until getDataFromDb knows how many rows there are, so it
        // does not flash before data loads.
        requireView().findViewById<TextView>(R.id.empty)?.setText(R.string.empty_contact)
        requireView().findViewById<TextView>(R.id.empty)?.visibility = View.GONE

        val rv = requireView().findViewById<RecyclerView>(R.id.recyclerViewContacts)!!
        rv.addLinearSpaceDecoration()

        // The accent color from the app config wins, and R.color.accent2 is used when the config
        // or its color is null. The swipe spinner below uses the same rule.
        val accentColor = MKApp.instance!!.appConfig?.accentColor ?: ContextCompat.getColor(MKApp.instance!!, R.color.accent2)

        adapter = ContactAdapter(
            accentColor = accentColor,
            contacts = contacts,
            onImageClick = { photo ->
                if (activity != null) {
                    val intent = Intent(activity!!, GalleryDetailActivity::class.java)
                    intent.putExtra("photo", photo)
                    startActivity(intent, null)
                    activity?.overridePendingTransition(R.anim.slide_in_right, R.anim.empty)
                }
            },
            onContactClick = { contact, type ->
                when (type) {
                    // Type 0 dials the phone and type 1 opens an email with an empty subject. Any
                    // other type value is ignored.
                    0 -> AppUtils.callPhone(this, contact.phone)
                    1 -> AppUtils.sendEmail(this, contact.email, "")
                }
            }
        )

        requireView().findViewById<RecyclerView>(R.id.recyclerViewContacts).adapter = adapter
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutContacts)
            ?.setColorSchemeColors(MKApp.instance!!.appConfig?.accentColor ?: ContextCompat.getColor(MKApp.instance!!, R.color.accent2))
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutContacts)
            ?.setOnRefreshListener { refreshContacts() }

        // Stored rows are shown first, so the list has content while the network request runs.
        reloadData()
        refreshContacts()
    }

    override fun getDataFromDb(): Job = lifecycleScope.launch {
        withContext(Dispatchers.IO) {
            val readableDatabase = MKApp.instance!!.dataStorage.readableDatabase
            val cursor = readableDatabase.rawQuery(
                "SELECT id, position, descriptionText, email, name, phone, photo, type, additionalDescription, groupIds FROM Contact ORDER BY position",
                null
            )
            // On an empty table, isAfterLast is already true, so the loop is skipped and the list
            // stays empty, which later shows the empty label.
            cursor.moveToFirst()
            val list = arrayListOf<Contact2>()
            while (!cursor.isAfterLast) {
                val obj = Contact2()
                // Column indexes 0–9 follow the order of the SELECT list, so changing the query
                // means changing these reads too.
                obj.id = cursor.getInt(0)
                obj.position = cursor.getInt(1)
                obj.descriptionText = cursor.getString(2)
                obj.email = cursor.getString(3)
                obj.name = cursor.getString(4)
                obj.phone = cursor.getString(5)
                obj.photo = cursor.getString(6)
                obj.type = cursor.getInt(7)
                obj.additionalDescription = cursor.getString(8)
                obj.groupIds = cursor.getString(9)

                list.add(obj)
                cursor.moveToNext()
            }
            cursor.close()
            // Assigned on the IO thread and read only after withContext returns, so the reads
            // below see the finished list.
            contacts = list
        }

        // The database read may outlast the view, so the UI is not touched after the fragment is
        // detached.
        if (activity == null) {
            return@launch
        }

        // The label appears only for exactly zero rows. For example, 3 rows hide it and 0 rows
        // show it.
        if (contacts != null && contacts!!.size == 0) {
            view?.findViewById<TextView>(R.id.empty)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<TextView>(R.id.empty)?.visibility = View.GONE
        }

        // The whole list is swapped and notifyDataSetChanged redraws every row, because no
        // item-level diff is computed.
        adapter?.let {
            it.contacts = contacts
            it.notifyDataSetChanged()
        }
    }

    companion object {
        const val defaultIndex: Int = 0
    }
}
