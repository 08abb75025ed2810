/*
 * Shows conference groups as tabs over a ViewPager2, each page an events list fragment given its
 * group's guid, or a single all-events page when the global "allEventsList" preference is set.
 * onCreate applies the system locale, tints the bars with the active group's color and launches
 * EventSwitcherGroupsCoroutine with this activity. setupViewPager and updateTabVisibility are
 * public and read conferenceGroups; while it is null, group mode shows no pages because the page
 * count falls back to 0. The selected page index is saved to publicPrefs on every page change and
 * restored by setupViewPager. Menu actions open confirm dialogs backed by ConferenceDeleteTask or
 * EventSwitcherLogoutAction, or a sort sheet whose listener is EventPagerRefresher.
 */
package pl.elnobex.mkonferencja.activities

import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.common.util.ext.AppUtils
import kotlinx.coroutines.launch
import app.base.BaseActivity
import app.dialog.SortEventsSheet
import app.model.ConferenceGroup
import app.sync.LocaleUtils
import app.sync.PrefsStore
import app.auth.UserService
import app.ui.callbacks.ConferenceDeleteTask
import app.ui.callbacks.EventPagerRefresher
import app.ui.callbacks.EventSwitcherGroupsCoroutine
import app.ui.callbacks.EventSwitcherLogoutAction
import app.ui.screens.EventsListFragment2
import pl.elnobex.mkonferencja.MKApp
import pl.mkonferencja.kikeevents.R

class EventSwitcherActivity : BaseActivity() {

    /**
     * Index of the page last selected, updated by the page-change callback registered in onCreate.
     */
    var currentPosition: Int = 0
    /**
     * Kept after menu inflation so hideDeleteMenuItem can hide the delete action later; null until
     * onCreateOptionsMenu runs.
     */
    private var deleteMenuItem: MenuItem? = null
    /**
     * Set in setupViewPager from the "allEventsList" preference; it decides tab titles, the
     * starting page and whether delete is hidden.
     */
    private var allEventsMode: Boolean = false
    private var allEventsPageLimit: Int = 0

    /**
     * Groups backing the tabs in group mode; null or empty gives zero pages and an invisible tab
     * row.
     */
    var conferenceGroups: ArrayList<ConferenceGroup>? = null

    /**
     * publicPrefs holds "activeGroupPosition", and globalPrefs holds "allEventsList".
     */
    private val publicPrefs = PrefsStore("publicConfig", false)
    private val globalPrefs = PrefsStore("global", true)

    companion object {
        // Shared by all instances: true between onResume and onPause, so other code can check
        // whether the switcher is in the foreground.
        var isResumed: Boolean = false
    }

    /**
     * One page per group; each fragment gets the guid of the group at its position.
     */
    inner class GroupPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
        override fun getItemCount(): Int = conferenceGroups?.size ?: 0
        override fun createFragment(position: Int): Fragment {
            val key = conferenceGroups!![position].guid
            val fragment = EventsListFragment2()
            fragment.groupGuid = key
            return fragment
        }
    }

    /**
     * Always exactly one page, whose fragment gets a null guid.
     */
    inner class AllEventsPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
        override fun getItemCount(): Int = 1
        override fun createFragment(position: Int): Fragment {
            val fragment = EventsListFragment2()
            fragment.groupGuid = null
            return fragment
        }
    }

    fun setupViewPager() {
        val useAllEvents = globalPrefs.getBoolean("allEventsList", false)

        if (useAllEvents) {
            findViewById<ViewPager2>(R.id.viewPagerEvents)?.adapter = AllEventsPagerAdapter(this)
            allEventsPageLimit = 5
            allEventsMode = true
        } else {
            findViewById<ViewPager2>(R.id.viewPagerEvents)?.adapter = GroupPagerAdapter(this)
            allEventsMode = false
        }

        // Existing tabs are removed before the mediator below fills the row from the new adapter.
        findViewById<TabLayout>(R.id.tabLayout).removeAllTabs()

        TabLayoutMediator(findViewById(R.id.tabLayout), findViewById(R.id.viewPagerEvents)) { tab, position ->
            if (allEventsMode) {
                tab.text = getString(R.string.all_events)
            } else {
                val group = conferenceGroups!![position]
                // A guid containing a hyphen adds a " DEV" suffix; a group without a name shows
                // only that suffix, or empty text.
                val devSuffix = if (group.guid.contains("-")) " DEV" else ""
                tab.text = if (TextUtils.isEmpty(group.name)) {
                    devSuffix
                } else {
                    // Names longer than 30 characters are cut to 25 characters
                    val name = group.name!!
                    // Example: a 40-character name becomes its first 25 characters plus "...", 28
                    // characters in all, then " DEV" if it applies; a 30-character name is shown
                    // whole.
                    val shownName = if (name.length > 30) name.substring(0, 25) + "..." else name
                    shownName + devSuffix
                }
            }
        }.attach()

        if (allEventsMode) {
            findViewById<ViewPager2>(R.id.viewPagerEvents)?.setCurrentItem(0, false)
        } else {
            // Reopens the page saved by onPageSelected; passing false skips the scroll animation.
            findViewById<ViewPager2>(R.id.viewPagerEvents)
                ?.setCurrentItem(publicPrefs.getInt("activeGroupPosition", 0), false)
        }
    }

    fun updateTabVisibility() {
        // Null groups count as zero, and INVISIBLE keeps the row's space in the layout, unlike
        // GONE.
        if ((conferenceGroups?.size ?: 0) == 0) {
            findViewById<TabLayout>(R.id.tabLayout)?.visibility = View.INVISIBLE
        } else {
            findViewById<TabLayout>(R.id.tabLayout)?.visibility = View.VISIBLE
        }
    }


    fun hideDeleteMenuItem() {
        if (deleteMenuItem != null) {
            deleteMenuItem?.isVisible = false
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.empty, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // API 24 and later expose a locale list, whose first entry is used; older versions read
        // the single locale field.
        val systemLocale = if (Build.VERSION.SDK_INT >= 24) {
            Resources.getSystem().configuration.locales[0]
        } else {
            Resources.getSystem().configuration.locale
        }
        LocaleUtils.setLocale(this@EventSwitcherActivity, systemLocale)


        setContentView(R.layout.activity_event_switcher)
        lifecycleScope.launch { EventSwitcherGroupsCoroutine(this@EventSwitcherActivity) }

        findViewById<ImageView>(R.id.imageView2).visibility = View.GONE

        // The active group's primary color tints the status bar, action bar, header, tabs and
        // bottom bar; without one, the app's primary color is used.
        val colorStr = MKApp.instance!!.settings.activeGroup?.colorPrimary
        val color: Int = if (colorStr != null) {
            // A value such as "1E88E5" becomes "#1E88E5" before parsing; Color.parseColor throws
            // IllegalArgumentException for text it cannot parse.
            val argb = if (colorStr.contains("#")) colorStr else "#$colorStr"
            Color.parseColor(argb)
        } else {
            ContextCompat.getColor(this, R.color.primary)
        }

        window.statusBarColor = color
        supportActionBar?.setBackgroundDrawable(ColorDrawable(color))

        findViewById<View>(R.id.relative1).setBackgroundColor(color)
        findViewById<TabLayout>(R.id.tabLayout).setBackgroundColor(color)
        findViewById<BottomAppBar>(R.id.bar).setBackgroundColor(color)

        findViewById<FloatingActionButton>(R.id.fabEventsAdd).show()

        // Closes only when the list exists and is empty; while it is null the comparison is false
        // and setup continues.
        if (conferenceGroups?.size == 0) {
            finish()
            return
        }

        // Keeps up to three pages on each side of the current one alive.
        findViewById<ViewPager2>(R.id.viewPagerEvents).offscreenPageLimit = 3
        findViewById<ViewPager2>(R.id.viewPagerEvents).registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    currentPosition = position
                    // Persisted so that setupViewPager reopens the same tab later.
                    publicPrefs.putInt("activeGroupPosition", position)

                }
            })

        findViewById<FloatingActionButton>(R.id.fabEventsAdd).setOnClickListener {
            // The add button opens SplashActivity with "showInput" set to true.
            val startIntent = Intent(applicationContext, SplashActivity::class.java)
            startIntent.putExtra("showInput", true)
            startActivity(startIntent)
        }

        // The bottom app bar serves as the action bar, so the menu inflated below appears on it,
        // and its navigation icon closes the activity.
        setSupportActionBar(findViewById(R.id.bar))
        findViewById<BottomAppBar>(R.id.bar).setNavigationOnClickListener {
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_events, menu)
        // hideDeleteMenuItem runs right after inflation, so delete starts hidden in either mode.
        deleteMenuItem = menu.findItem(R.id.nav_delete)
        hideDeleteMenuItem()

        if (allEventsMode) {
            deleteMenuItem?.isVisible = false
        }

        val userService = UserService(this)

        // Logout is offered only while UserService reports a logged-in user.
        if (!userService.isLoggedIn()) {
            menu.findItem(R.id.nav_logout)?.isVisible = false
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.nav_delete -> {
                // The selected tab's title fills the confirmation text, with "-" when no tab is
                // selected; ConferenceDeleteTask runs only on the positive button.
                val tv = findViewById<TabLayout>(R.id.tabLayout)
                    .getTabAt(findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition)
                AppUtils.showConfirmDialog(
                    this,
                    message = getString(R.string.events_group_delete_question, tv?.text ?: "-"),
                    negativeText = getString(R.string.cancel),
                    positiveText = getString(R.string.delete),
                    onPositive = ConferenceDeleteTask(this)
                )
                return true
            }
            R.id.nav_logout -> {
                AppUtils.showConfirmDialog(
                    this,
                    message = getString(R.string.dialog_logout),
                    negativeText = getString(R.string.cancel),
                    positiveText = getString(R.string.logout),
                    onPositive = EventSwitcherLogoutAction(this)
                )
                return true
            }
            R.id.nav_sort -> {
                // The sort sheet reports back through an EventPagerRefresher bound to this
                // activity.
                val callback = EventPagerRefresher(this)
                val eventsSortDialogFragment = SortEventsSheet()
                eventsSortDialogFragment.listener = callback
                eventsSortDialogFragment.show(supportFragmentManager, "EventsSortDialogFragment")
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        EventSwitcherActivity.isResumed = false
    }

    override fun onResume() {
        super.onResume()
        EventSwitcherActivity.isResumed = true
    }
}
