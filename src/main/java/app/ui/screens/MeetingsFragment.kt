/*
 * Presents a meeting schedule as a swipeable pager with one page per day between the configured
 * first and last meeting dates, and keeps reminder alarms matching the locally stored meetings.
 * onViewCreated builds the day list, attaches the ViewPager2 adapter and tab labels, and starts a
 * sync. The sync callbacks, a local refresh-meetings broadcast and a successful return from
 * MeetingActivity all lead to refreshAll. refreshAll cancels every meeting alarm, reschedules them
 * when the meetings_notifications flag is on, and tells each live day page to reload. The options
 * menu item flips that flag and applies the same cancel or schedule step at once.
 */
package app.ui.screens

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.base.BaseFragment
import app.sync.ApiClient
import app.sync.DatabaseHelper
import app.sync.AppConfig
import app.auth.ResponseListener
import app.auth.UserService
import com.appkit.android.utils.isSameDay
import com.appkit.android.utils.showAlert
import com.appkit.android.utils.showMessage
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.MeetingActivity
import pl.elnobex.mkonferencja.receiver.AlarmReceiver
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Shows meetings as one tab per conference day, each backed by a MeetingListFragment, and keeps
 * reminder alarms in step with the stored meetings.
 */
class MeetingsFragment : BaseFragment() {
    /**
     * Set in onViewCreated; the new-meeting button launches MeetingActivity through it, and a
     * RESULT_OK return starts a fresh sync.
     */
    private var meetingLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Maps view ids to looked-up views; filled lazily by findCachedView and emptied in
     * onDestroyView and onPauseHook so views from a destroyed layout are not handed out.
     */
    var viewCache: HashMap<Int, View?>? = null

    /**
     * Formats tab labels in UTC, the same zone as the calendar that builds the day timestamps, so
     * a label names the date its timestamp was built for.
     */
    private var dateFormat: SimpleDateFormat? = null
    /**
     * Day pages known to refreshAll; createFragment appends each new page, and refreshAll rebuilds
     * the list from the child fragment manager.
     */
    private val dayFragments = ArrayList<MeetingListFragment>()
    private var pagerAdapter: MeetingsPagerAdapter? = null
    /**
     * One timestamp in milliseconds per pager page, each one UTC day after the previous;
     * getItemCount and the tab labels both read it, so it is filled before the adapter is
     * attached.
     */
    private val days = ArrayList<Long>()
    private var notifyMenuItem: MenuItem? = null

    /**
     * Any local broadcast with the refresh-meetings action re-runs the sync and refresh path.
     */
    private val refreshReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadMeetings()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered here and unregistered in onDetach, so the receiver stays active for as long
        // as the fragment is attached, even while its view is torn down.
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(refreshReceiver, IntentFilter("refresh-meetings"))
    }

    override fun onDestroy() {
        super.onDestroy()
        cancelPendingRequest()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache?.clear()
    }

    override fun onDetach() {
        super.onDetach()
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(refreshReceiver)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_meeting, menu)
        notifyMenuItem = menu.findItem(R.id.nav_notifi_meeting)
        val prefs = getAppPrefs()
        // The icon follows the stored meetings_notifications flag, which counts as off when unset
        // or when no preferences are available.
        if (prefs != null && prefs.prefs.getBoolean("meetings_notifications", false)) {
            notifyMenuItem?.setIcon(R.drawable.ic_notifications_active)
        } else {
            notifyMenuItem?.setIcon(R.drawable.ic_notifications_off)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val fragView = inflater.inflate(R.layout.fragment_meetings, container, false)
        setHasOptionsMenu(true)
        return fragView
    }

    override fun onResume() {
        super.onResume()
        val us = UserService(activity)
        // Warns on every resume while no user is logged in; loadMeetings returns without syncing
        // in that state.
        if (!us.isLoggedIn) {
            showAlert(
                this,
                getString(R.string.alert_chat_must_be_login)
            )
        }
    }

    @SuppressLint("SimpleDateFormat")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        meetingLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                if (result.resultCode == Activity.RESULT_OK) {
                    loadMeetings()
                }
            }

        val fab = findCachedView(R.id.fabNewMeeting) as FloatingActionButton?
        if (fab != null) {
            // Tints the button with the accent color, or black when preferences are missing.
            val fabColorStates =
                ColorStateList(arrayOf<IntArray?>(intArrayOf(0)), intArrayOf(getAppPrefs()?.accentColor ?: Color.BLACK))
            fab.setBackgroundTintList(fabColorStates)
        }

        val newMeetingButton = findCachedView(R.id.fabNewMeeting) as ImageButton?
        newMeetingButton?.setOnClickListener { v: View? ->
            val us = UserService(this.activity)
            // Creating a meeting needs a logged-in user; otherwise only the alert is shown and
            // MeetingActivity is not opened.
            if (!us.isLoggedIn) {
                showAlert(
                    this,
                    getString(R.string.alert_chat_must_be_login)
                )
                return@setOnClickListener
            }
            meetingLauncher?.launch(
                Intent(
                    activity,
                    MeetingActivity::class.java
                )
            )
            val act = this@MeetingsFragment.activity
            act?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
        }

        // No new meetings without meeting dates, or for users outside all meeting groups
        val prefs = getAppPrefs()
        if ((prefs != null && prefs.meetingDateFrom == 0L) ||
            (getAppPrefs()?.hasMeetingGroups() == true && !UserService.hasAnyGroup(
                getAppPrefs()?.meetingGroups
            ))
        ) (findCachedView(R.id.fabNewMeeting) as FloatingActionButton?)?.hide()

        // Whole days between the two dates, truncated: a span of 216000000 ms (2.5 days) gives 2,
        // and the loop below then yields 3 pages because it includes both ends. With both dates at
        // 0 the count is 0 and one page at timestamp 0 is still created; the tab row is hidden for
        // that case below.
        val dayCount = ((getAppPrefs()?.meetingDateTo ?: 0L) - (getAppPrefs()?.meetingDateFrom ?: 0L)) / 1000 / 60 / 60 / 24
        dateFormat = SimpleDateFormat("dd MMMM yyyy")
        dateFormat!!.setTimeZone(TimeZone.getTimeZone("UTC"))
        val calendarInstance = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendarInstance.setTimeInMillis(getAppPrefs()?.meetingDateFrom ?: 0L)

        // Cleared first so a recreated view does not append to the previous days.
        this.days.clear()
        var i = 0
        // Runs dayCount + 1 times; a negative count, where the end date precedes the start, leaves
        // days empty.
        while (i <= dayCount.toInt()) {
            this.days.add(calendarInstance.getTimeInMillis())
            calendarInstance.add(Calendar.DAY_OF_MONTH, 1)
            ++i
        }

        val tabLayout = findCachedView(R.id.tabLayout) as TabLayout?
        if (tabLayout != null) {
            // The configured primary color wins; the resource color is used only when no app
            // configuration is loaded.
            val appConfig = MKApp.instance!!.appConfig
            val color: Int
            if (appConfig != null) {
                color = appConfig.primaryColor
            } else {
                color = ContextCompat.getColor(
                    MKApp.instance!!,
                    R.color.primary
                )
            }
            tabLayout.setBackgroundColor(color)
        }

        if (getAppPrefs()?.meetingDateFrom == 0L) {
            (findCachedView(R.id.tabLayout) as TabLayout?)?.setVisibility(View.GONE)
        }

        pagerAdapter = MeetingsPagerAdapter(this)
        (findCachedView(R.id.viewPager) as ViewPager2?)?.setAdapter(
            pagerAdapter
        )

        loadMeetings()

        // Opens on today's page when today falls within the range; the check below can then
        // override it.
        for (i2 in this.days.indices) {
            if (isSameDay(this.days.get(i2), System.currentTimeMillis())) {
                (findCachedView(R.id.viewPager) as ViewPager2?)?.setCurrentItem(i2, false)
                break
            }
        }

        if (!this.days.isEmpty()) {
            // Once the last day's timestamp is already past, the last page is shown instead.
            if (this.days.get(this.days.size - 1) < System.currentTimeMillis()) {
                (findCachedView(R.id.viewPager) as ViewPager2?)?.setCurrentItem(this.days.size - 1, false)
            }
        }

        // Reached only when the end date precedes the start date; these casts are non-null, so the
        // layout has to contain both views.
        if (this.days.isEmpty()) {
            (findCachedView(R.id.fabNewMeeting) as FloatingActionButton).hide()
            (findCachedView(R.id.tabLayout) as TabLayout).visibility = View.GONE
        }

        val tabLayout1 = findCachedView(R.id.tabLayout) as TabLayout
        val viewPager = findCachedView(R.id.viewPager) as ViewPager2
        // Labels each tab with its day as day, full month name and year; attach also keeps tab
        // selection and page scrolling in step.
        TabLayoutMediator(
            tabLayout1, viewPager,
            TabLayoutMediator.TabConfigurationStrategy { tab: TabLayout.Tab, position: Int ->
                tab.setText(
                    dateFormat!!.format(
                        Date(days.get(position))
                    )
                )
            }).attach()
    }

    /**
     * Returns the cached view for id, looking it up in the current view on a miss, and null while
     * no view exists. A failed lookup is stored as null and so is retried on the next call.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int, View?>()
        }
        var view: View? = viewCache!!.get(id)
        if (view == null) {
            val parentView = getView()
            if (parentView == null) {
                return null
            }
            view = parentView.findViewById(id)
            viewCache!!.put(id, view)
        }
        return view
    }

    /**
     * Clears the cache when the base class's pause hook runs, so the next lookup goes to the live
     * view.
     */
    override fun onPauseHook() {
        viewCache?.clear()
    }

    private fun loadMeetings() {
        val us = UserService(activity)
        // Nothing is synced for a logged-out user, so neither alarms nor pages are refreshed.
        if (!us.isLoggedIn) {
            return
        }

        // Success and failure both clear the request field and refresh from whatever is stored
        // locally; the activity check skips the refresh once the fragment is detached.
        pendingRequest = MKApp.instance!!.logStore.syncMeetings(object : ResponseListener<JSONObject> {
            override fun onSuccess(response: JSONObject?) {
                this@MeetingsFragment.pendingRequest = null
                if (this@MeetingsFragment.activity != null) {
                    refreshAll()
                }
            }

            override fun onError(error: ApiClient.ApiResponse) {
                this@MeetingsFragment.pendingRequest = null
                if (this@MeetingsFragment.activity != null) {
                    refreshAll()
                }
            }
        })
    }

    private fun refreshAll() {
        // Every alarm is cancelled before rescheduling, so meetings that were removed or no longer
        // pass scheduleAlarms' filter do not keep an old alarm.
        cancelAlarms()
        val prefs = getAppPrefs()
        if (prefs != null && prefs.prefs.getBoolean("meetings_notifications", false)) {
            scheduleAlarms()
        }

        dayFragments.clear()
        // Only pages the ViewPager2 has created so far live in the child fragment manager; pages
        // created later load their own data.
        dayFragments.addAll(childFragmentManager.fragments.filterIsInstance<MeetingListFragment>())
        for (fragment in dayFragments) {
            fragment.loadMeetings()
        }
        if (this.pagerAdapter != null) {
            this.pagerAdapter!!.notifyDataSetChanged()
        }
    }

    private fun cancelAlarms() {
        val ls = MKApp.instance!!.logStore
        val am = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager?

        for (m in ls.getMeetingsBetween(0, Int.MAX_VALUE)) {
            val i = Intent(context, AlarmReceiver::class.java)
            // Rebuilds the same target and request code as scheduleAlarms, 400000 plus the meeting
            // id (meeting 17 gives 400017); PendingIntent matching ignores extras, so this finds
            // the scheduled alarm without them.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                400000 + m.id,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            am?.cancel(pendingIntent)
        }
    }

    private fun scheduleAlarms() {
        val ls = MKApp.instance!!.logStore
        val us = UserService(requireContext().applicationContext)
        val me = us.userProfile
        val am = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager?

        for (m in ls.getMeetingsBetween(0, Int.MAX_VALUE)) {
            // Only meetings with status 1 whose start, in seconds, is at least 15 minutes away get
            // an alarm, so the trigger is never in the past. Example: now 1000 s and start 1900 s
            // passes, since 1900 - 900 = 1000.
            if (m.meetingStatus == 1 && m.start - 900 >= (System.currentTimeMillis() / 1000)) {
                val i = Intent(context, AlarmReceiver::class.java)
                i.putExtra("meeting", m)
                i.putExtra("meetingId", m.id)
                i.putExtra("slug", MKApp.instance!!.accountInfo.slug)
                i.putExtra("type", "meeting")
                // The reminder names the other party: the invitee when the current user created
                // the meeting, otherwise the creator.
                val pId =
                    if (m.createdBy == me.id) m.invited else m.createdBy
                val participant = DatabaseHelper.getParticipant(context, pId)
                i.putExtra("title", getString(R.string.meeting) + " - " + participant?.displayName())

                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
                // same request code, so rescheduling updates it rather than adding a second one.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    400000 + m.id,
                    i,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )

                // Example: start 1900 s fires at 1900000 - 900000 = 1000000 ms.
                val triggerTimeMs: Long = m.start * 1000L - 900000L // start time is in seconds; fire 15 minutes before
                am?.set(AlarmManager.RTC_WAKEUP, triggerTimeMs, pendingIntent)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.nav_notifi_meeting) {
            val prefs: AppConfig? =
                this.getAppPrefs()
            val notificationsActive =
                (prefs != null && prefs.prefs.getBoolean("meetings_notifications", false))
            // Toggles relative to the stored flag: alarms are cancelled or scheduled right away,
            // and the new flag value is written afterwards.
            if (notificationsActive) {
                notifyMenuItem?.setIcon(R.drawable.ic_notifications_off)
                val section = this.getString(R.string.alert_meetings_notifications_off)
                showMessage(this, section)
                cancelAlarms()
            } else {
                notifyMenuItem?.setIcon(R.drawable.ic_notifications_active)
                val section = this.getString(R.string.alert_meetings_notifications_on)
                showMessage(this, section)
                scheduleAlarms()
            }

            if (getAppPrefs() != null) {
                getAppPrefs()!!.prefs.putBoolean("meetings_notifications", !notificationsActive)
            }
        }
        // Returns false for every item, the toggle included, so the selection is not reported as
        // consumed.
        return false
    }

    /**
     * Pages belong to this fragment's child fragment manager and lifecycle, which is where
     * refreshAll finds them.
     */
    private inner class MeetingsPagerAdapter(fragment: Fragment) : FragmentStateAdapter(
        fragment.childFragmentManager, fragment.lifecycle
    ) {
        override fun getItemCount(): Int {
            return days.size
        }

        /**
         * Each page gets its day timestamp before it is returned and is added to dayFragments.
         */
        override fun createFragment(position: Int): Fragment {
            val date = this@MeetingsFragment.days.get(position)
            val fragment = MeetingListFragment()
            fragment.dayTimestamp = date
            dayFragments.add(fragment)
            return fragment
        }
    }

    companion object {
        const val START_INDEX: Int = 0
    }
}
