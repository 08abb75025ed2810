/*
 * Runs the app's navigation drawer as a fragment: a RecyclerView menu built from
 * appPrefs.menuItems, a header with the signed-in user's avatar, name and title, a points row and
 * a conference switcher button. onAttach registers four LocalBroadcastManager receivers that
 * redraw parts of the drawer, and onDetach unregisters them. A menu tap closes the drawer at once
 * and, 400 ms later on the main-looper handler, passes the chosen Feature to the host through
 * Callbacks. Several paths change enabled and selected flags on the shared appPrefs menu items and
 * then call updateScrollState, which pushes the list back into the adapter and recomputes
 * canScrollDown.
 */
package pl.elnobex.mkonferencja.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityOptionsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.imageview.ShapeableImageView

import app.base.BaseFragment
import app.adapters.MenuAdapter
import app.model.Feature
import app.ui.screens.switchConferences
import app.sync.ImageLoader
import app.sync.DatabaseHelper
import app.auth.UserService

import app.util.AppUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.EventSwitcherActivity
import pl.elnobex.mkonferencja.activities.UserActivity

class NavigationDrawerFragment : BaseFragment() {
    /**
     * Set by the host. The menu click handler passes it to closeDrawer with !!, so it must be
     * non-null whenever drawerLayout is set.
     */
    var fragmentView: View? = null
    var drawerToggle: ActionBarDrawerToggle? = null
    /**
     * Non-null only between onAttach, when the attached context implements Callbacks, and
     * onDetach. Delayed tasks read it when they run, not when they are posted.
     */
    var callbacks: Callbacks? = null
    var drawerLayout: DrawerLayout? = null
    private var adapter: MenuAdapter? = null
    /**
     * True while the first visible row comes before the last adapter position. With 10 items,
     * first visible 3 gives 3 < 9, so true; first visible 9 gives false. Both updateScrollState
     * and the scroll listener recompute it.
     */
    var canScrollDown = false
    private var launcher: ActivityResultLauncher<Intent>? = null
    /**
     * Bound to the main looper, so posted NotifyListenerTasks run on the UI thread. onDestroyView
     * empties its queue.
     */
    val handler = Handler(Looper.getMainLooper())

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Each receiver listens for one action string. All four must stay paired with the
        // unregister calls in onDetach, or they stay registered after the fragment leaves.
        LocalBroadcastManager.getInstance(context).registerReceiver(userDataReceiver, IntentFilter("event-user-new-data"))
        LocalBroadcastManager.getInstance(context).registerReceiver(menuReceiver, IntentFilter("ACTION_REFRESH_MENU"))
        LocalBroadcastManager.getInstance(context).registerReceiver(groupsReceiver, IntentFilter("ACTION_REFRESH_GROUPS"))
        LocalBroadcastManager.getInstance(context).registerReceiver(pointsReceiver, IntentFilter("ACTION_REFRESH_POINTS"))
        callbacks = if (context is Callbacks) context else null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Drops any NotifyListenerTask still waiting out its 400 ms delay, so a tap made just
        // before teardown never reaches callbacks.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDetach() {
        super.onDetach()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(userDataReceiver)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(menuReceiver)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(groupsReceiver)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(pointsReceiver)
        callbacks = null
    }

    /**
     * The only link to the host activity. onMenuItemSelected is called from the main thread about
     * 400 ms after the tap, and never with a null Feature.
     */
    open interface Callbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        fun onMenuItemSelected(item: Feature)
    }

    /**
     * Handles "event-user-new-data". The header is shown only when findMenuItem(11) returns an
     * item and the user is logged in; every other case collapses it. It differs from
     * updateUserView in that it dereferences the profile with !! and tints the avatar black, not
     * red, when appPrefs is null.
     */
    private val userDataReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val userService = UserService(activity)
            if (appPrefs?.findMenuItem(11) != null && userService.isLoggedIn) {
                val relativeLayoutLogin = view?.findViewById<RelativeLayout>(R.id.relativeLayoutLogin)
                relativeLayoutLogin?.alpha = 1f
                val loginLayout = view?.findViewById<RelativeLayout>(R.id.relativeLayoutLogin)
                if (loginLayout != null) {
                    // WRAP_CONTENT restores the header's natural height after the logged-out
                    // branch shrank it to 1 px.
                    val layoutParams = loginLayout.layoutParams as ViewGroup.LayoutParams
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    loginLayout.layoutParams = layoutParams
                }
                val mk = appPrefs?.findMenuItem(11)
                // While logged in, the item from findMenuItem(11) is disabled; the else branch
                // enables it again. updateScrollState at the end pushes the flag into the adapter.
                mk?.enabled = false

                val uP = userService.userProfile
                // With no photo, the avatar is tinted with avatarBgColor. With a photo, the filter
                // is cleared so the loaded image shows in its own colours.
                if (AppUtils.isEmpty(uP!!.photo)) {
                    view?.findViewById<ShapeableImageView>(R.id.imageViewUserAvatar)
                        ?.setColorFilter(appPrefs?.avatarBgColor ?: Color.BLACK)
                } else {
                    view?.findViewById<ShapeableImageView>(R.id.imageViewUserAvatar)
                        ?.clearColorFilter()
                }
                ImageLoader.loadWithoutSizeMultiplier(
                    view?.findViewById<ShapeableImageView>(R.id.imageViewUserAvatar),
                    uP.photo,
                    R.drawable.ic_no_avatar,
                    false,
                    false)
                // A profile with first name X and last name Y shows "X Y". An empty first name
                // falls back to the login, even when a last name is set.
                view?.findViewById<TextView>(R.id.textViewNick)
                    ?.setText(if (!AppUtils.isEmpty(uP.firstName)) uP.firstName + " " + uP.lastName else uP.login)
                view?.findViewById<TextView>(R.id.textViewTitle)?.setText(uP.title)
                // The title row is hidden whenever AppUtils.isEmpty(title) is true.
                view?.findViewById<TextView>(R.id.textViewTitle)
                    ?.setVisibility(if (AppUtils.isEmpty(uP.title)) View.GONE else View.VISIBLE)
            } else {
                view?.findViewById<RelativeLayout>(R.id.relativeLayoutLogin)?.alpha = 0f
                val loginLayout = view?.findViewById<RelativeLayout>(R.id.relativeLayoutLogin)
                if (loginLayout != null) {
                    val layoutParams = loginLayout.layoutParams as ViewGroup.LayoutParams
                    // The header keeps its place in the layout but is only 1 px tall, and alpha 0
                    // hides what remains.
                    layoutParams.height = 1
                    loginLayout.layoutParams = layoutParams
                }
                val mk = appPrefs?.findMenuItem(11)
                mk?.enabled = true
            }
            // These run after the header because the item 11 flag has just changed, and the
            // adapter must be given the updated list.
            updateChatAndMeetingBadges()
            updateScrollState()
        }
    }

    /**
     * Despite the name, this only sets enabled flags. It runs raw SQLite queries on the calling
     * thread. Each item is first disabled, then enabled only for a logged-in user who has matching
     * local rows or belongs to any configured group.
     */
    private fun updateChatAndMeetingBadges() {
        val userService = UserService(activity)
        if (appPrefs != null) {
            if (appPrefs!!.hasChatGroups()) {
                //chat
                val chat = appPrefs!!.findMenuItem(14)
                if (chat != null) {
                    chat.enabled = false
                    if (userService.isLoggedIn) {
                        val hasGroup = UserService.hasAnyGroup(appPrefs!!.chatGroups)
                        val chatDatabase = MKApp.instance!!.eventDatabase.database
                        // Only the row count is used, and the cursor is closed before the decision
                        // so it never outlives this call.
                        val cursor = chatDatabase.readableDatabase.rawQuery(
                            "SELECT * FROM ChatRoom", null
                        )
                        cursor.moveToFirst()
                        val roomCount = cursor.count
                        cursor.close()
                        // Zero ChatRoom rows with hasGroup true still enables the item; zero rows
                        // and no group leaves it disabled.
                        if (roomCount > 0 || hasGroup) {
                            chat.enabled = true
                        }
                    }
                }
            }
            // Independent of the chat block: the item from findMenuItem(23) is touched only when
            // meeting groups exist, and its count comes from the logStore database, not the event
            // database.
            if (appPrefs!!.hasMeetingGroups()) {
                //meeting
                val meeting = appPrefs!!.findMenuItem(23)
                if (meeting != null) {
                    meeting.enabled = false
                    if (userService.isLoggedIn) {
                        val hasGroup = UserService.hasAnyGroup(appPrefs!!.meetingGroups)
                        val meetingDatabase = MKApp.instance!!.logStore.dbHelper
                        val cursor = meetingDatabase.readableDatabase.rawQuery(
                            "SELECT * FROM Meeting", null
                        )
                        cursor.moveToFirst()
                        val meetingCount = cursor.count
                        cursor.close()
                        if (meetingCount > 0 || hasGroup) {
                            meeting.enabled = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs in lifecycleScope on the main dispatcher. It hides the points row and stops when
     * neither module 106 nor 115 is enabled or nobody is logged in. Otherwise it tints and shows
     * the row, reads both point sources off the main thread, and displays the larger one.
     */
    private fun loadPoints(): Job {
        return lifecycleScope.launch {
            val userService = UserService(activity)

            val isPointsEnabled = appPrefs != null && (appPrefs!!.isModuleEnabled(106)
                    || appPrefs!!.isModuleEnabled(115))
            if (!isPointsEnabled || !userService.isLoggedIn) {
                view?.findViewById<LinearLayout>(R.id.linearPoints)?.visibility = View.GONE
                return@launch
            }

            // Tint the points background
            val linearPoints = view?.findViewById<LinearLayout>(R.id.linearPoints)
            // SRC_ATOP paints drawerItemSelectedColor only over the background's opaque pixels, so
            // its shape is kept.
            linearPoints?.background?.setColorFilter(PorterDuffColorFilter(
                appPrefs?.drawerItemSelectedColor ?: Color.BLACK, PorterDuff.Mode.SRC_ATOP
            ))
            view?.findViewById<LinearLayout>(R.id.linearPoints)?.visibility = View.VISIBLE

            val totalPoints = withContext(Dispatchers.IO) {
                // A missing participant row counts as 0 local points.
                val participant = DatabaseHelper.getParticipant(activity, userService.userProfile.id)
                val dbPoints = participant?.points ?: 0

                // API points from the user profile
                var apiPoints = 0
                // A bad JSON string, a missing "user" object or a missing "gamification_points"
                // key each leave apiPoints at 0, because optInt also returns 0 for an absent key.
                try {
                    val uj = JSONObject(UserService.currentUserJson())
                    val userObj = uj.optJSONObject("user")
                    if (userObj != null) {
                        apiPoints = userObj.optInt("gamification_points")
                    }
                } catch (e: Exception) {
                    // ignore: keep 0
                }

                // Use the higher of both values
                Math.max(dbPoints, apiPoints)
            }

            // UI Updates
            view?.findViewById<TextView>(R.id.textViewPoints)?.text = totalPoints.toString()
            view?.findViewById<TextView>(R.id.textViewPoints)
                ?.setTextColor(appPrefs?.drawerTextSelectedColor ?: Color.BLACK)
            view?.findViewById<ImageView>(R.id.imageViewCup)
                ?.setColorFilter(appPrefs?.drawerTextSelectedColor ?: Color.BLACK)
        }
    }

    /**
     * Handles ACTION_REFRESH_POINTS by starting a new loadPoints coroutine.
     */
    private val pointsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                loadPoints()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Checks only the module flags. loadPoints checks them again, together with the login state,
     * before it shows anything.
     */
    fun updatePointsVisibility() {
        if (appPrefs != null &&
            (appPrefs!!.isModuleEnabled(106)
                    || appPrefs!!.isModuleEnabled(115))
        ) {
            loadPoints()
        } else {
            view?.findViewById<LinearLayout>(R.id.linearPoints)?.visibility = View.GONE
        }
    }

    /**
     * Full redraw on ACTION_REFRESH_MENU. updateScrollState comes last so the adapter gets the
     * flags set by the steps before it.
     */
    private val menuReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateUserView()
            updateChatAndMeetingBadges()
            setupMultiButtons()
            updateScrollState()
        }
    }

    /**
     * On ACTION_REFRESH_GROUPS only the switcher area is rebuilt. Menu flags that depend on groups
     * wait for another refresh.
     */
    private val groupsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            setupMultiButtons()
        }
    }

    /**
     * Has three outcomes. If findMenuItem(11) returns an item and the user is logged in, the
     * header is filled in. If the item exists but nobody is logged in, the header is collapsed. If
     * the item is missing, the header is collapsed, the item 11 flags and points row are left
     * untouched, and updateScrollState is not called.
     */
    private fun updateUserView() {
        val userService = UserService(activity)
        if (appPrefs?.findMenuItem(11) != null) {
            if (userService.isLoggedIn) {
                val relativeLayoutLogin = view?.findViewById<RelativeLayout>(R.id.relativeLayoutLogin)
                relativeLayoutLogin?.alpha = 1f
                val loginLayout = view?.findViewById<RelativeLayout>(R.id.relativeLayoutLogin)
                if (loginLayout != null) {
                    val layoutParams = loginLayout.layoutParams as ViewGroup.LayoutParams
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    loginLayout.layoutParams = layoutParams
                }
                val `object` = appPrefs?.findMenuItem(11)
                `object`?.enabled = false
                // Called right after the flag change so the list shows the item as disabled before
                // the profile is drawn.
                updateScrollState()

                val uP = userService.userProfile
                // A null profile leaves the avatar, name and title as they were, while the header
                // stays visible.
                if (uP != null) {
                    if (AppUtils.isEmpty(uP.photo)) {
                        view?.findViewById<ShapeableImageView>(R.id.imageViewUserAvatar)
                            ?.setColorFilter(appPrefs?.avatarBgColor ?: Color.RED)
                    } else {
                        view?.findViewById<ShapeableImageView>(R.id.imageViewUserAvatar)
                            ?.clearColorFilter()
                    }
                    ImageLoader.loadWithoutSizeMultiplier(
                        view?.findViewById<ShapeableImageView>(R.id.imageViewUserAvatar),
                        uP.photo,
                        R.drawable.ic_no_avatar,
                        false,
                        false)
                    view?.findViewById<TextView>(R.id.textViewNick)
                        ?.setText(if (!AppUtils.isEmpty(uP.firstName)) uP.firstName + " " + uP.lastName else uP.login)
                    view?.findViewById<TextView>(R.id.textViewTitle)?.setText(uP.title)
                    view?.findViewById<TextView>(R.id.textViewTitle)
                        ?.setVisibility(if (AppUtils.isEmpty(uP.title)) View.GONE else View.VISIBLE)
                }
            } else {
                view?.findViewById<RelativeLayout>(R.id.relativeLayoutLogin)?.alpha = 0f
                val loginLayout = view?.findViewById<RelativeLayout>(R.id.relativeLayoutLogin)
                if (loginLayout != null) {
                    val layoutParams = loginLayout.layoutParams as ViewGroup.LayoutParams
                    layoutParams.height = 1
                    loginLayout.layoutParams = layoutParams
                }
                val `object` = appPrefs?.findMenuItem(11)
                `object`?.enabled = true
                updateScrollState()
            }
            // The points row is updated only when findMenuItem(11) returns an item, whether or not
            // the user is logged in.
            updatePointsVisibility()
        } else {
            view?.findViewById<RelativeLayout>(R.id.relativeLayoutLogin)?.alpha = 0f
            val loginLayout = view?.findViewById<RelativeLayout>(R.id.relativeLayoutLogin)
            if (loginLayout != null) {
                val layoutParams = loginLayout.layoutParams as ViewGroup.LayoutParams
                layoutParams.height = 1
                loginLayout.layoutParams = layoutParams
            }
        }
    }

    /**
     * Gives the adapter the current menu list again, then recomputes canScrollDown. Without a
     * layout manager the first position counts as 0, so an empty or one-item list gives false (0 <
     * -1 and 0 < 0).
     */
    fun updateScrollState() {
        adapter?.setItems(appPrefs?.menuItems)
        val mLayoutManager = view?.findViewById<RecyclerView>(R.id.recyclerView)
            ?.layoutManager as? LinearLayoutManager
        val firstVisiblePosition = mLayoutManager?.findFirstVisibleItemPosition() ?: 0
        canScrollDown = (firstVisiblePosition < (adapter?.itemCount ?: 0) - 1)
    }

    /** A view of the drawer's layout (used by switchConferences). */
    fun findViewCached(id: Int): View? = view?.findViewById(id)

    /**
     * Clears selected on every menu item, then marks the given one. Passing null leaves nothing
     * selected. An item that is not one of the list's own objects is marked, but none of the
     * listed items shows as selected.
     */
    fun selectMenuItem(item: Feature?) {
        if (appPrefs != null && appPrefs!!.menuItems != null) {
            for (menuItem in appPrefs!!.menuItems!!) menuItem.selected = false
        }
        item?.selected = true
        adapter?.setItems(appPrefs?.menuItems)
        updateScrollState()
    }

    /**
     * Can run repeatedly, from onViewCreated and both refresh receivers. Each call hides both
     * containers, shows one, starts a new switchConferences coroutine and replaces the click
     * listener.
     */
    private fun setupMultiButtons() {
        view?.findViewById<View>(R.id.viewMulti1)?.visibility = View.GONE
        view?.findViewById<View>(R.id.viewMulti2)?.visibility = View.GONE

        // A switcherPosition of 0 picks viewMulti1. Any other value picks viewMulti2, including a
        // null appPrefs, since null is not equal to 0.
        val mV = if (appPrefs?.switcherPosition == 0) view?.findViewById<View>(R.id.viewMulti1) else view?.findViewById<View>(R.id.viewMulti2)
        mV?.visibility = View.VISIBLE

        // switchConferences fills the switcher button once the conferences are read
        lifecycleScope.launch { switchConferences() }

        val buttonEvent = mV?.findViewById<Button>(R.id.buttonChangeConf)
        buttonEvent?.setOnClickListener {
            val intent = Intent(activity, EventSwitcherActivity::class.java)
            startActivity(intent, null)
            // Called right after startActivity so the new screen slides in from the left.
            activity?.overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.empty)
        }
    }

    /**
     * The order matters here: the adapter must exist before updateScrollState, and updateUserView
     * runs after updateChatAndMeetingBadges so its updateScrollState call sees both sets of flags.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)

        // The tap closes the drawer immediately. The host is told only after the 400 ms delay,
        // through NotifyListenerTask, and a null item never reaches it.
        adapter = MenuAdapter(object : (Feature?) -> Unit {
            override fun invoke(item: Feature?) {
                val layout = drawerLayout
                if (layout != null) {
                    layout.closeDrawer(fragmentView!!, true)
                }
                if (callbacks != null && item != null) {
                    handler.postDelayed(NotifyListenerTask(item), 400)
                }
            }
        })
        val mLayoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = mLayoutManager
        view.findViewById<RecyclerView>(R.id.recyclerView)?.setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.recyclerView)?.setAdapter(adapter)
        // Uses the same rule as updateScrollState but does not reload the items.
        view.findViewById<RecyclerView>(R.id.recyclerView)?.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val mLayoutManager = recyclerView.layoutManager as? LinearLayoutManager
                canScrollDown = if ((mLayoutManager?.findFirstVisibleItemPosition() ?: 0) < (adapter?.itemCount ?: 0) - 1) {
                    true
                } else {
                    false
                }
            }
        })
        updateScrollState()

        // Colours are applied only when appPrefs exists; otherwise the layout's own colours stay.
        if (appPrefs != null) {
            view.findViewById<RecyclerView>(R.id.recyclerView)?.setBackgroundColor(appPrefs!!.drawerBgColor)
            view.findViewById<View>(R.id.viewMulti1)?.setBackgroundColor(appPrefs!!.primaryColor)
            view.findViewById<View>(R.id.viewMulti2)?.setBackgroundColor(appPrefs!!.primaryColor)
            view.findViewById<RelativeLayout>(R.id.relativeLayoutLogin)?.setBackgroundColor(appPrefs!!.drawerBgColor)
            view.findViewById<TextView>(R.id.textViewNick)?.setTextColor(appPrefs!!.drawerTextColor)
            view.findViewById<TextView>(R.id.textViewTitle)?.setTextColor(appPrefs!!.drawerTextColor)
            // These calls use no ?., so the layout must contain imageButtonEditUser, fabArrow and
            // imageViewUserAvatar.
            view.findViewById<ImageButton>(R.id.imageButtonEditUser).setColorFilter(appPrefs!!.drawerIconColor)
            AppUtils.tintFab(view.findViewById<FloatingActionButton>(R.id.fabArrow), appPrefs!!.accentColor)

            view.findViewById<ShapeableImageView>(R.id.imageViewUserAvatar).setBackgroundColor(appPrefs!!.drawerBgColor)
        }

        // The edit button and the avatar both open the user screen the same way.
        view.findViewById<ImageButton>(R.id.imageButtonEditUser).setOnClickListener { view2: View? -> openUserActivity(this@NavigationDrawerFragment) }
        view.findViewById<ShapeableImageView>(R.id.imageViewUserAvatar).setOnClickListener { view2: View? -> openUserActivity(this@NavigationDrawerFragment) }
        view.findViewById<FloatingActionButton>(R.id.fabArrow)?.setOnClickListener { view2: View? ->
            view.findViewById<RecyclerView>(R.id.recyclerView)
                ?.smoothScrollToPosition((adapter?.itemCount ?: 0) - 1)
        }
        // The arrow button starts hidden.
        view.findViewById<FloatingActionButton>(R.id.fabArrow).hide()

        setupMultiButtons()

        updateChatAndMeetingBadges()
        updateUserView()

        // openUserActivity launches through this; before this line launcher is null and a launch
        // attempt does nothing.
        launcher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->

        }
    }

    /**
     * Checks callbacks again when it runs, because onDetach may have cleared it during the 400 ms
     * delay.
     */
    private inner class NotifyListenerTask(
        private val mMenuItem: Feature?
    ) : Runnable {
        override fun run() {
            if (callbacks != null && mMenuItem != null) {
                callbacks!!.onMenuItemSelected(mMenuItem)
            }
        }
    }

    companion object {
        private const val REQUEST_NONE = 0
        var lastRefreshTime: Long = 0

        /**
         * Shares the avatar view with UserActivity as a scene transition named "gallery".
         * requireView throws when the fragment has no view, but this is reached only from clicks
         * on views inside that view.
         */
        private fun openUserActivity(navigationDrawerFragment: NavigationDrawerFragment) {
            val intent = Intent(navigationDrawerFragment.activity, UserActivity::class.java)
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                navigationDrawerFragment.requireActivity(),
                navigationDrawerFragment.requireView().findViewById(R.id.imageViewUserAvatar),
                "gallery"
            )
            navigationDrawerFragment.launcher?.launch(intent, options)
        }
    }
}
