/*
 * Shows the user's chat rooms in a list and opens a chat either from a tapped room or from a
 * participant picked in a separate screen. reloadRooms asks the repository to fetch rooms through
 * a callback and stores the request in pendingRequest, while getDataFromDb reads the local
 * ChatRoom table off the main thread and pushes the result into the adapter. The isLoading flag
 * links the two paths: once a fetch has started, the local read leaves the refresh spinner
 * running. Local broadcasts received between onResume and onPause trigger either path again, and
 * findCachedView memoises view lookups until the view is destroyed.
 */
package app.ui.screens

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.ChatActivity
import pl.elnobex.mkonferencja.activities.ParticipantsActivity
import app.base.BaseFragment
import app.adapters.ChatRoomAdapter
import app.auth.UserService
import app.model.Participant
import e.a.a.f.chat.ChatRepository
import e.a.a.f.chat.ChatRoom
import app.utils.AppUtils

class ChatRoomsFragment : BaseFragment() {

    /**
     * Stays null when no user profile exists at view creation; reloadRooms fills it lazily from
     * the app's event database.
     */
    private var dbHelper: ChatRepository? = null
    private var roomsAdapter: ChatRoomAdapter? = null
    /**
     * Set to true by reloadRooms and never cleared here, so after the first fetch getDataFromDb no
     * longer stops the spinner by itself.
     */
    internal var isLoading: Boolean = false
    /**
     * Maps layout ids to views found in the current view hierarchy; onDestroyView clears it so a
     * recreated view never gets views from the old one.
     */
    private var viewCache: HashMap<Int, View?>? = HashMap()
    private var participantsLauncher: ActivityResultLauncher<Intent>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_chat_rooms, container, false)
    }

    /**
     * Runs a data reload, fades the list in over 500 ms (it starts at alpha 0 in onViewCreated),
     * then starts a room fetch.
     */
    override fun onTransitionFinished(animationFinished: Boolean) {
        reloadData()
        (findCachedView(R.id.listViewRooms) as? ListView)?.let { AppUtils.fadeIn(it, 500, 0) }
        reloadRooms()
    }

    /**
     * Registered for the "refresh-rooms" action only while the fragment is resumed.
     */
    private val roomsRefreshReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            reloadRooms()
        }
    }

    /**
     * Registered for the "refresh-read" action only while the fragment is resumed; it reloads data
     * instead of fetching rooms.
     */
    private val readReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            reloadData()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (findCachedView(R.id.empty) as? TextView)?.setText(R.string.no_chat_messages)
        (findCachedView(R.id.empty) as? TextView)?.visibility = View.GONE


        val userService = UserService(activity)
        val userProfile = userService.userProfile
        // Without a profile at view creation dbHelper stays null until reloadRooms finds a profile
        // and sets it.
        if (userProfile != null) {
            dbHelper = MKApp.instance!!.eventDatabase
        }

        roomsAdapter = ChatRoomAdapter(null, activity)
        // Handles the participant picked in ParticipantsActivity by opening a one-to-one chat with
        // that participant's id.
        participantsLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                if (data != null) {
                    val participant = data.getSerializableExtra("participant") as? Participant
                    if (participant != null) {
                        if (activity != null) {
                            val intent = Intent(requireActivity(), ChatActivity::class.java)
                            intent.putExtra("receiverId", participant.id)
                            // The display name falls back to the nick when the first name is
                            // empty; otherwise first and last name are joined with one space, e.g.
                            // "Ann" and "Lee" give "Ann Lee".
                            intent.putExtra(
                                "name", if (AppUtils.isEmptyOrNull(participant.firstName))
                                    participant.nick
                                else
                                    String.format(
                                        "%s %s",
                                        participant.firstName,
                                        participant.lastName
                                    )
                            )
                            startActivity(intent, null)
                            activity?.overridePendingTransition(
                                R.anim.slide_in_right,
                                R.anim.slide_from_center_to_left
                            )
                        }
                        activity?.overridePendingTransition(
                            R.anim.slide_in_right,
                            R.anim.slide_from_center_to_left
                        )
                    }
                }
            }
        }
        (findCachedView(R.id.listViewRooms) as? ListView)?.adapter = roomsAdapter
        (findCachedView(R.id.listViewRooms) as? ListView)?.alpha = 0f
        (findCachedView(R.id.listViewRooms) as? ListView)?.onItemClickListener =
            AdapterView.OnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
                val item = roomsAdapter?.getItem(position)
                // A tapped room opens ChatActivity with only its room id, unlike the participant
                // path, which passes a receiver id and name.
                if (item != null) {
                    if (activity != null) {
                        val intent = Intent(requireActivity(), ChatActivity::class.java)
                        intent.putExtra("roomId", item.id)
                        startActivity(intent, null)
                        activity?.overridePendingTransition(
                            R.anim.slide_in_right,
                            R.anim.slide_from_center_to_left
                        )
                    }
                }
            }

        (findCachedView(R.id.swipeRefreshLayoutChat) as? SwipeRefreshLayout)?.setColorSchemeColors(
            MKApp.instance!!.appConfig?.accentColor ?: ContextCompat.getColor(MKApp.instance!!, R.color.accent2))
        (findCachedView(R.id.swipeRefreshLayoutChat) as? SwipeRefreshLayout)?.setOnRefreshListener(
            SwipeRefreshLayout.OnRefreshListener { reloadRooms() }
        )

        (findCachedView(R.id.fabNewChat) as FloatingActionButton?)?.let {
            // The accent colour from the app config wins; R.color.accent2 is used only when the
            // config or its colour is null.
            AppUtils.setTint(it, MKApp.instance!!.appConfig?.accentColor ?: ContextCompat.getColor(MKApp.instance!!, R.color.accent2))
        }

        (findCachedView(R.id.fabNewChat) as FloatingActionButton?)?.setOnClickListener {
            try {
                // Checked before the login check, so a curfew warning is shown even to a user who
                // is not logged in.
                val curfew = getAppPrefs()?.getCurfewWarning(
                    activity,
                    2
                )
                // A non-empty curfew warning is shown in place of starting a new chat.
                if (!TextUtils.isEmpty(curfew)) {
                    AppUtils.showMessage(this@ChatRoomsFragment, curfew!!)
                    return@setOnClickListener
                }
                if (userService.userProfile == null) {
                    val string = getString(R.string.alert_chat_must_be_login)
                    AppUtils.showMessage(this@ChatRoomsFragment, string)
                    return@setOnClickListener
                }

                // The participants screen is opened through the launcher so that its result
                // reaches the callback registered above.
                participantsLauncher?.launch(
                    Intent(
                        requireActivity(),
                        ParticipantsActivity::class.java
                    ), null
                )
                activity?.overridePendingTransition(
                    R.anim.slide_in_right,
                    R.anim.slide_from_center_to_left
                )
            } catch (_: Exception) {

            }
        }
        // When chat groups are configured but the user belongs to none of them, the new-chat
        // button is hidden; without configured groups it always stays visible.
        if (getAppPrefs()?.hasChatGroups() == true) {
            if (!UserService.hasAnyGroup(
                    getAppPrefs()?.chatGroups
                )
            ) {
                (findCachedView(R.id.fabNewChat) as FloatingActionButton?)?.hide()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache?.clear()
    }

    /**
     * Returns null while the fragment has no view. A lookup that found nothing is cached as null,
     * so the next call for that id searches again.
     */
    fun findCachedView(id: Int): View? {
        var cache = viewCache
        if (cache == null) {
            cache = HashMap()
            viewCache = cache
        }
        var view = cache[id]
        if (view == null) {
            view = getView()
            if (view == null) {
                return null
            } else {
                view = view.findViewById(id)
                cache[id] = view
            }
        }
        return view
    }

    /**
     * Without a profile it stops the spinner and shows the login message. With a profile it marks
     * loading, turns the spinner on both now and in a posted runnable, and starts a repository
     * fetch whose callback holds this fragment.
     */
    internal fun reloadRooms() {
        val userService = UserService(activity)
        val userProfile = userService.userProfile

        if (userProfile == null) {
            (findCachedView(R.id.swipeRefreshLayoutChat) as? SwipeRefreshLayout)?.isRefreshing = false
            val string = getString(R.string.alert_chat_must_be_login)
            AppUtils.showMessage(this@ChatRoomsFragment, string)
            return
        } else {
            (findCachedView(R.id.swipeRefreshLayoutChat) as? SwipeRefreshLayout)?.post { (findCachedView(R.id.swipeRefreshLayoutChat) as? SwipeRefreshLayout)?.setRefreshing(true) }
            isLoading = true
            (findCachedView(R.id.swipeRefreshLayoutChat) as? SwipeRefreshLayout)?.isRefreshing = true
            // Resolves the repository here when onViewCreated had no profile and left it null.
            if (dbHelper == null) dbHelper = MKApp.instance!!.eventDatabase
            pendingRequest = dbHelper?.fetchRooms(UserService.getGroupsArray(), ConferenceRequestCallback(this))
        }

    }

    /**
     * Runs on lifecycleScope, so the query stops with the fragment's lifecycle and the adapter
     * update runs back on the main thread.
     */
    override fun getDataFromDb(): Job {
        return lifecycleScope.launch {
            val rooms = withContext(Dispatchers.IO) {
                val userService = UserService(context)
                var list: ArrayList<ChatRoom>? = null
                // The result stays null when there is no profile or no repository, which differs
                // from an empty list further down.
                val userProfile = userService.userProfile
                if (userProfile != null) {
                    dbHelper?.let { repository ->
                        val database = repository.database
                        val userProfile = UserService(database.context).userProfile
                        // Rooms are sorted by type descending, then position ascending, then
                        // newest timestamp first. For example, a type 1 room comes before a type 0
                        // room, and two type 0 rooms at position 2 are ordered by timestamp.
                        val rawQuery = database.readableDatabase.rawQuery(
                            "SELECT * FROM ChatRoom ORDER BY type DESC, position ASC, timestamp DESC",
                            null
                        )
                        // On an empty table the cursor starts after the last row, so the loop is
                        // skipped and an empty list is returned.
                        rawQuery.moveToFirst()
                        val newList = ArrayList<ChatRoom>()
                        list = newList
                        while (!rawQuery.isAfterLast) {
                            newList.add(database.readRoom(rawQuery, userProfile))
                            rawQuery.moveToNext()
                        }
                        rawQuery.close()
                    }
                }
                list
            }
            // Skips the UI update if the fragment has been detached while the query ran in the
            // background.
            if (activity != null) {
                roomsAdapter?.rooms = rooms
                roomsAdapter?.notifyDataSetChanged()
                if (!isLoading) (findCachedView(R.id.swipeRefreshLayoutChat) as? SwipeRefreshLayout)?.isRefreshing = false
                // The empty-state text appears only for a non-null empty list; a null result hides
                // it, just as a non-empty list does.
                if (roomsAdapter?.rooms?.isEmpty() == true) {
                    (findCachedView(R.id.empty) as? TextView)
                        ?.setVisibility(View.VISIBLE)
                } else {
                    (findCachedView(R.id.empty) as? TextView)
                        ?.setVisibility(View.GONE)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here pairs with registration in onResume, so broadcasts are ignored while
        // the fragment is paused.
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(roomsRefreshReceiver)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(readReceiver)
    }

    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(roomsRefreshReceiver, IntentFilter("refresh-rooms"))
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(readReceiver, IntentFilter("refresh-read"))
        // Rooms are fetched on resume only after the entry transition has finished; before that,
        // onTransitionFinished triggers the first fetch.
        if (animationFinished) reloadRooms()
        val userService = UserService(activity)
        // This login check runs on every resume, whether or not a fetch was started above.
        if (!userService.isLoggedIn) {
            val string = getString(R.string.alert_chat_must_be_login)
            AppUtils.showMessage(this@ChatRoomsFragment, string,)
        }
    }
}
