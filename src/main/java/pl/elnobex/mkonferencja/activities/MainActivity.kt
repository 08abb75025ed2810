/*
 * MainActivity hosts the navigation drawer and a single content fragment, and it routes every
 * navigation request through openModule. openModule picks a module, falling back to the default
 * one, and applies login, pinned-module and public-profile gates. It then maps the module's
 * numeric type to a fragment, sets the title, logs the open and hands the fragment to
 * showFragment. onCreate opens either push handling or the default module, then registers four
 * local broadcast receivers, which onDestroy unregisters. Those receivers react to login changes,
 * access denial, profile status changes and agenda group changes. onResume re-runs the access-code
 * gate and periodic refreshes, consumes the pendingReload flag and raises forced avatar,
 * public-profile and password dialogs.
 */
package pl.elnobex.mkonferencja.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.util.AppUtils
import kotlinx.coroutines.launch
import pl.mkonferencja.kikeevents.R
import app.base.BaseActivity
import pl.elnobex.mkonferencja.MKApp
import app.ui.callbacks.checkConferenceInfo
import app.ui.callbacks.ClearConferenceExitCoroutine
import app.ui.callbacks.HandlePushCoroutine
import app.ui.callbacks.LoadPushTokenAction
import app.ui.callbacks.LoadingRequestLambda
import app.ui.callbacks.MainNavigationLambda
import app.ui.callbacks.MainTitleCallback
import app.ui.callbacks.ProfileUpdateCallback
import app.ui.callbacks.RefreshGroups
import app.sync.ApiClient2
import app.sync.EmptyCallback
import app.sync.DatabaseHelper
import app.sync.PrefsStore
import app.auth.UserService
import app.dialog.ChangePasswordDialog2
import app.dialog.LoginRequiredDialog
import app.ui.screens.AboutFragment
import app.ui.screens.ActivitiesFragment
import app.ui.screens.ActivitiesFragment2
import app.ui.screens.AgendaFragment
import app.ui.screens.BusinessCardFragment
import app.ui.screens.ChatRoomsFragment
import app.ui.screens.ConferenceInfoFragment
import app.ui.screens.ContactFragment
import app.ui.screens.DrawerToggleListener
import app.ui.screens.EventsListFragment
import app.ui.screens.PhotoBoothFragment
import app.ui.screens.FeedbackFragment
import app.ui.screens.GalleryFragment
import app.ui.screens.GalleryFragment2
import app.ui.screens.GroupRankingFragment
import app.ui.screens.HotelFragment
import app.ui.screens.HotelsFragment
import app.ui.screens.MatchingFragment
import app.ui.screens.MaterialsFragment
import app.ui.screens.MeetingsFragment
import pl.elnobex.mkonferencja.fragments.NavigationDrawerFragment
import app.ui.screens.NewsFragment
import app.ui.screens.ParticipantsFragment
import app.ui.screens.PartnersFragment
import app.ui.screens.PushFragment
import app.ui.screens.QrCodeFragment
import app.ui.screens.QrScannerFragment
import app.ui.screens.RegistrationFragment
import app.ui.screens.SettingsFragment
import app.ui.screens.SpeakersFragment
import app.ui.screens.StaticPageFragment
import app.ui.screens.StreamsFragment
import app.ui.screens.SurveyFragment
import app.ui.screens.SyncDrawerToggleTask
import app.ui.screens.WallFragment
import app.ui.screens.WeatherIcons
import app.ui.screens.WebFragment
import pl.elnobex.mkonferencja.manager.PushMessagingService
import app.model.Feature
import app.model.Setting

/**
 * Main application screen hosting the navigation drawer and fragment content.
 */
class MainActivity : BaseActivity(), NavigationDrawerFragment.Callbacks {

    companion object {
        /**
         * Set to true in onCreate only after isConfigReady passes, and set to false in onDestroy;
         * the private setter keeps every write inside this class.
         */
        var isActive = false
            private set

        /**
         * Logs a module event for the given resource id.
         */
        fun reportModuleOpen(activity: MainActivity, moduleType: Int, resourceIdStr: String?) {
            val logManager = MKApp.instance!!.logManager
            // A null or non-numeric id is reported as 0, so "42" gives 42 while "abc" and null
            // both give 0.
            val resourceId = resourceIdStr?.toIntOrNull() ?: 0
            // Only the module type and the parsed id vary between calls; the other two arguments
            // are fixed.
            logManager.logEvent(moduleType, 6, 5, resourceId)
        }

        /**
         * Opens a module fragment for the given menu item.
         */
        fun openModule(activity: MainActivity?, moduleParam: Feature?, popBackStack: Boolean = false, refresh: Boolean = false, surveyPosition: Int = -1) {
            // This is the precondition for all navigation: when config is not ready, isConfigReady
            // has already started SplashActivity, so the call returns without touching any state.
            if (!activity!!.isConfigReady()) return
            // The start time is used only for the elapsed-time calculation at the end of the
            // method.
            val startTime = System.currentTimeMillis()
            AppUtils.hideKeyboard(activity)
            var module = moduleParam
            // A null module resolves the same way as in onCreate: first the navigable item for the
            // login state and defaultMenuItem, then menu item 0; if both are null nothing opens.
            if (module == null) {
                if (activity.appConfig != null) {
                    module = activity.appConfig!!.findNavigableItem(UserService(activity).isLoggedIn, if (activity.appConfig != null) activity.appConfig!!.defaultMenuItem else 0)
                }
                if (module == null) {
                    module = activity.appConfig?.getMenuItem(0)
                }
            }
            if (module == null) return

            // The previous type is kept so that each gate below can restore currentModuleType and
            // the drawer highlight when it refuses to open the module.
            val typeBefore = activity.currentModuleType
            // The token refresh runs on every attempt, including attempts that a gate rejects
            // afterwards.
            PushMessagingService.refreshToken(activity, false)
            // currentModuleType is assigned before the gates run, so every rejecting branch must
            // reset it to typeBefore.
            activity.currentModuleType = module.type
            val userService: UserService

            // For a logged-out user, type 11 opens LoginActivity instead of a fragment, with the
            // module description as the screen title.
            if (module.type == 11 && !UserService(activity).isLoggedIn) {
                activity.currentModuleType = typeBefore
                activity.drawerFragment?.selectMenuItem(activity.findModule(typeBefore))
                activity.openLoginScreen(module.description)
                return
            }

            userService = UserService(activity)
            // Pinned modules require login; logged-out users get the login-required dialog and
            // stay on the previous module.
            if (!userService.isLoggedIn && module.pinned) {
                activity.currentModuleType = typeBefore
                activity.drawerFragment?.selectMenuItem(activity.findModule(typeBefore))
                LoginRequiredDialog.newInstance(MainTitleCallback(activity)).show(activity.supportFragmentManager, "DialogLoginRequired")
                return
            } else if (userService.isLoggedIn && activity.appConfig != null && activity.appConfig!!.askForPublicProfile) {
                if (!UserService.isPublicProfile()) {
                    if (activity.appConfig?.isSpecialItem(module) == true) {
                        activity.currentModuleType = typeBefore
                        activity.drawerFragment?.selectMenuItem(activity.findModule(typeBefore))
                        activity.showProfilePrompt(module)
                        return
                    }
                }
            }

            // The fragment is cleared first, so any type without a branch below leaves
            // currentFragment null, for example type 11 when logged in, or type 30 with empty
            // categoryIds.
            activity.currentFragment = null
            // Resource id reported with the module statistics, -1 when there is none
            var remotePageId = -1
            // Feature fields are reused per type: categoryIds, photo, link and priority carry
            // different meanings in different branches, as the assignments below show.
            when (module.type) {
                1 -> {
                    activity.currentFragment = ConferenceInfoFragment()
                }
                2 -> {
                    // For news, categoryIds is the filter, photo is the operator and link is the
                    // sort order; a null id list becomes an empty list.
                    val categoryIds = module.categoryIds
                    val operator = module.photo
                    val sortOrder = module.link
                    val newsFragment = NewsFragment()
                    newsFragment.categoryIds = (categoryIds)
                    if (categoryIds == null) newsFragment.categoryIds = (ArrayList<Int>())
                    newsFragment.categoryOperator = (operator)
                    newsFragment.sortOrder = (sortOrder)
                    activity.currentFragment = newsFragment
                }
                3 -> {
                    // The user's groups are intersected with the agenda groups by value. With user
                    // groups [A, B] and agenda groups [A, B, C] there are two matches, so the
                    // events list is shown; the nested loop adds an agenda group once per matching
                    // user entry.
                    val allGroups = DatabaseHelper.getAgendaGroups()
                    val userGroups = UserService.getGroups()
                    val matchingGroups = ArrayList<Setting>()
                    for (ug in userGroups) {
                        for (ag in allGroups) {
                            if (ug.value == ag.value) {
                                matchingGroups.add(ag)
                            }
                        }
                    }
                    // More than one matching group leads to a group list; one match opens the
                    // agenda on that group, and zero matches opens it with a null group.
                    if (matchingGroups.size > 1) {
                        val day = module.priority
                        val eventsFragment = EventsListFragment()
                        eventsFragment.events = (matchingGroups)
                        eventsFragment.dayId = (day)
                        eventsFragment.containerId = (R.id.container)
                        activity.currentFragment = eventsFragment
                    } else {
                        // Without a config, the favourites-only flag is false.
                        val showFavorites = activity.appConfig != null && activity.appConfig!!.prefs.getBoolean("fav", false)
                        val tab = module.priority
                        val selGroup = if (matchingGroups.size == 0) null else matchingGroups[0]
                        val agendaFragment = AgendaFragment()
                        agendaFragment.showFavoritesOnly = (showFavorites)
                        agendaFragment.selectedTab = (tab)
                        agendaFragment.selectedGroup = (selGroup)
                        activity.currentFragment = agendaFragment
                    }
                }
                4 -> {
                    activity.currentFragment = ContactFragment()
                }
                5 -> {
                    activity.currentFragment = FeedbackFragment()
                }
                6 -> {
                    val orderPolicy = module.priority
                    val speakerIds = module.categoryIds
                    val filterOperator = module.photo
                    // listMode is assigned through the class rather than the new instance, so the
                    // value is shared by all SpeakersFragment instances.
                    SpeakersFragment.listMode = (orderPolicy)
                    val spFragment = SpeakersFragment()
                    spFragment.selectedIds = (speakerIds)
                    if (speakerIds == null) spFragment.selectedIds = (ArrayList<Int>())
                    spFragment.filterCondition = (filterOperator)
                    activity.currentFragment = spFragment
                }
                7 -> {
                    val partnerTypeIds = module.categoryIds
                    val filterOperator = module.photo
                    val viewType = module.priority
                    val partFragment = PartnersFragment()
                    partFragment.selectedTypeIds = (partnerTypeIds)
                    if (partnerTypeIds == null) partFragment.selectedTypeIds = (ArrayList<Int>())
                    partFragment.filterOperator = (filterOperator)
                    partFragment.viewType = (viewType)
                    activity.currentFragment = partFragment
                }
                8 -> {
                    activity.currentFragment = PushFragment()
                }
                9 -> {
                    activity.currentFragment = HotelsFragment()
                }
                10 -> {
                    activity.currentFragment = GalleryFragment2.newInstance()
                }
                12 -> {
                    val surveyFragment = SurveyFragment()
                    // The default surveyPosition of -1 is passed through unchanged when no
                    // position was requested.
                    surveyFragment.pendingSurveyPosition = surveyPosition
                    activity.currentFragment = surveyFragment
                }
                13 -> {
                    activity.currentFragment = ParticipantsFragment()
                }
                14 -> {
                    activity.currentFragment = ChatRoomsFragment()
                }
                15 -> {
                    val materialsFragment = MaterialsFragment()
                    materialsFragment.parentItem = null
                    activity.currentFragment = materialsFragment
                }
                16 -> {
                    activity.currentFragment = SettingsFragment()
                }
                17 -> {
                    activity.currentFragment = AboutFragment()
                }
                18 -> {
                    // The first category id becomes the page id that is both reported and loaded;
                    // an empty or null list keeps -1. This variant gets no group filter and false
                    // as the last argument.
                    val pageIds = module.categoryIds
                    if (pageIds != null && pageIds.size > 0) {
                        remotePageId = pageIds[0]
                    }
                    activity.currentFragment = StaticPageFragment.newInstance(R.id.container, module.description, remotePageId, null, module.priority, -1, false)
                }
                19 -> {
                    activity.currentFragment = WallFragment()
                }
                21 -> {
                    val activitiesFragment = ActivitiesFragment()
                    activitiesFragment.selectedCategoryId = (-1)
                    activity.currentFragment = activitiesFragment
                }
                22 -> {
                    val activities2Fragment = ActivitiesFragment2()
                    activities2Fragment.selectedCategoryId = (-1)
                    activity.currentFragment = activities2Fragment
                }
                23 -> {
                    activity.currentFragment = MeetingsFragment()
                }
                24 -> {
                    activity.currentFragment = RegistrationFragment()
                }
                25 -> {
                    activity.currentFragment = QrCodeFragment()
                }
                26 -> {
                    activity.currentFragment = BusinessCardFragment()
                }
                27 -> {
                    val url = module.photo
                    val webFragment = WebFragment()
                    webFragment.currentUrl = (url)
                    activity.currentFragment = webFragment
                }
                28 -> {
                    activity.currentFragment = GalleryFragment()
                }
                29 -> {
                    activity.currentFragment = QrScannerFragment()
                }
                30 -> {
                    // Type 30 needs a non-empty categoryIds list; otherwise no fragment is
                    // created. When it is created, it gets the user's group array and true, unlike
                    // type 18.
                    val pageIds2 = module.categoryIds
                    if (pageIds2 != null) {
                        if (pageIds2.size > 0) {
                            val groupFilter = UserService.getGroupsArray()
                            remotePageId = pageIds2[0]
                            activity.currentFragment = StaticPageFragment.newInstance(R.id.container, module.description, pageIds2[0], groupFilter, module.priority, -1, true)
                        }
                    }
                }
                31 -> {
                    // RSS reuses NewsFragment in RSS mode, and the photo field carries the sources
                    // JSON.
                    val rssSources = module.photo
                    val rssFragment = NewsFragment()
                    rssFragment.isRss = (true)
                    rssFragment.rssSourcesJson = (rssSources)
                    activity.currentFragment = rssFragment
                }
                32 -> {
                    activity.currentFragment = WeatherIcons()
                }
                33 -> {
                    activity.currentFragment = GroupRankingFragment()
                }
                34 -> {
                    activity.currentFragment = MatchingFragment()
                }
                35 -> {
                    activity.currentFragment = StreamsFragment()
                }
                36 -> {
                    activity.currentFragment = PhotoBoothFragment()
                }
            }
            // The title gets a " DEV" suffix when the base URL contains "dev.", so a module
            // described as "Agenda" is shown as "Agenda DEV" on such a server.
            val serverUrl = MKApp.instance!!.accountInfo.baseUrl
            val isDev = serverUrl.contains("dev.")
            if (activity.supportActionBar != null) {
                activity.supportActionBar?.setTitle(module.description + if (isDev) " DEV" else "")
            }
            // Opens with a page id log code 2 plus the id; all others log code 1 plus 0. For
            // example, type 18 with categoryIds [57] logs (18, 3, 2, 57).
            if (activity.currentFragment !is HotelFragment) {
                if (remotePageId >= 0) {
                    MKApp.instance!!.logManager.logEvent(module.type, 3, 2, remotePageId)
                } else {
                    MKApp.instance!!.logManager.logEvent(module.type, 3, 1, 0)
                }
            }
            // The drawer highlight is set to the opened module before the fragment is shown with
            // the caller's refresh and popBackStack flags.
            activity.drawerFragment?.selectMenuItem(module)
            activity.showFragment(activity.currentFragment, refresh, popBackStack)
            val elapsed = System.currentTimeMillis() - startTime
            StringBuilder("OPEN MODULE TIME ").append(activity.currentFragment?.javaClass?.simpleName).append(' ').append(elapsed).append("ms").toString()
        }
    }

    /** Feature module type currently displayed. */
    var currentModuleType: Int = 0

    /** Active content fragment. */
    var currentFragment: Fragment? = null

    /** True when the profile status changed and the start module should be reopened on resume. */
    var pendingReload: Boolean = false

    /** Navigation drawer reference. */
    var drawerFragment: NavigationDrawerFragment? = null

    /**
     * These are assigned in onCreateOptionsMenu and stay null until the options menu has been
     * created.
     */
    var regulationMenuItem: MenuItem? = null
    var policyMenuItem: MenuItem? = null
    var reportMenuItem: MenuItem? = null

    // ===================================================================
    // Broadcast Receivers
    // ===================================================================

    val accessDeniedReceiver = object : BroadcastReceiver() {
        // The exit coroutine runs in lifecycleScope, so it is cancelled if the activity is
        // destroyed before it finishes.
        override fun onReceive(context: Context, intent: Intent) {
            val activity = this@MainActivity
            activity.lifecycleScope.launch { ClearConferenceExitCoroutine(activity)() }
        }
    }

    /**
     * Each broadcast re-reads the login state and branches on it, so the same action covers both
     * login and logout.
     */
    val loginReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val userService = UserService(this@MainActivity)
            if (userService.isLoggedIn) {
                drawerFragment?.let { drawer ->
                    val user = userService.userProfile
                    val loginLayout = drawer.view?.findViewById<RelativeLayout>(R.id.relativeLayoutLogin)
                    // Logged in: the drawer login header is made opaque and its height restored;
                    // the logout branch below makes it transparent and 1 pixel high.
                    loginLayout?.alpha = 1.0f
                    drawer.view?.findViewById<RelativeLayout>(R.id.relativeLayoutLogin)?.let { loginRelLay ->
                        val params = loginRelLay.layoutParams
                        params.height = -2
                        loginRelLay.layoutParams = params
                    }
                    // Item 11 is the module that openModule turns into the login screen for
                    // logged-out users, so its drawer entry is disabled while logged in and
                    // re-enabled on logout.
                    drawer.appPrefs?.let { it.findMenuItem(11)?.enabled = false }
                    drawer.updateScrollState()
                    val nickText = drawer.view?.findViewById<TextView>(R.id.textViewNick)
                    // The name shows first and last name when the first name is non-empty,
                    // otherwise the nick: first "A" with last "B" gives "A B", and an empty first
                    // name shows the nick.
                    nickText?.text = if (!AppUtils.isEmpty(user.firstName)) user.firstName + " " + user.lastName else user.nick
                    val titleText = drawer.view?.findViewById<TextView>(R.id.textViewTitle)
                    titleText?.text = user.title
                    val titleText2 = drawer.view?.findViewById<TextView>(R.id.textViewTitle)
                    titleText2?.visibility = if (AppUtils.isEmpty(user.title)) 8 else 0
                }
                // The token refresh here passes true, whereas openModule passes false.
                PushMessagingService.refreshToken(this@MainActivity, true)
                this@MainActivity?.let { activity ->
                    val profileIntent = Intent(activity, UserActivity::class.java)
                    profileIntent.putExtra("showAnimation", false)
                    activity.startActivity(profileIntent, null)
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                }
            } else {
                drawerFragment?.let { drawer ->
                    val loginLayout = drawer.view?.findViewById<RelativeLayout>(R.id.relativeLayoutLogin)
                    loginLayout?.alpha = 0.0f
                    drawer.view?.findViewById<RelativeLayout>(R.id.relativeLayoutLogin)?.let { loginRelLay ->
                        val params = loginRelLay.layoutParams
                        params.height = 1
                        loginRelLay.layoutParams = params
                    }
                    drawer.appPrefs?.let { it.findMenuItem(11)?.enabled = true }
                    drawer.updateScrollState()
                }
                // After logout, module type 3 is reopened with refresh and without popping the
                // back stack.
                openModule(this@MainActivity, findModule(3), false, true)
            }
        }
    }

    val profileStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the flag is set here; onResume consumes it and reopens the default module, so
            // changes received while in the background take effect on return.
            pendingReload = true
        }
    }

    val agendaGroupsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val activity = this@MainActivity
            // Reopening type 3 with pop and refresh makes openModule recompute the group
            // intersection, which decides between the events list and the agenda.
            openModule(activity, findModule(3), true, true)
        }
    }

    // ===================================================================
    // Lifecycle
    // ===================================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout and toolbar are set before the config check, so the activity has a view even
        // when it returns early to redirect to the splash screen.
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar).apply {
            setBackgroundColor(primaryColor)
        }
        setSupportActionBar(toolbar)
        // An early return here leaves isActive false and skips registering the receivers.
        if (!isConfigReady()) return
        isActive = true

        lifecycleScope.launch { checkConferenceInfo() }

        // An "action" extra means the activity was opened from a push message, so push handling
        // replaces the default module.
        if (intent.extras != null && intent.extras!!.containsKey("action")) {
            lifecycleScope.launch { HandlePushCoroutine(this@MainActivity).invokeSuspend() }
        } else {
            val userService = UserService(this)
            // This uses the same fallback as openModule: the navigable default item first, then
            // menu item 0.
            val module = appConfig?.findNavigableItem(userService.isLoggedIn, appConfig?.defaultMenuItem ?: 0)
            if (module != null) {
                openModule(this, module, false, false)
            } else {
                appConfig?.getMenuItem(0)?.let { openModule(this, it, false, false) }
            }
        }
        // The four receivers are registered only after config is ready and are unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, IntentFilter("mmlogin-event-login"))
        LocalBroadcastManager.getInstance(this).registerReceiver(accessDeniedReceiver, IntentFilter("ACTION_ACCESS_DENIED"))
        LocalBroadcastManager.getInstance(this).registerReceiver(profileStatusReceiver, IntentFilter("ACTION_PROFILE_STATUS_CHANGED"))
        LocalBroadcastManager.getInstance(this).registerReceiver(agendaGroupsReceiver, IntentFilter("ACTION_AGENDA_GROUPS_CHANGED"))
        // The drawer fragment comes from the layout; drawerLayout!! throws if the layout has no
        // drawerLayout view.
        drawerFragment = supportFragmentManager.findFragmentById(R.id.navigation_drawer) as NavigationDrawerFragment?
        drawerFragment?.let { drawer ->
            val drawerLayout: DrawerLayout? = findViewById(R.id.drawerLayout)
            drawer.fragmentView = drawer.activity?.findViewById<View>(R.id.navigation_drawer)
            drawer.drawerLayout = drawerLayout
            drawer.drawerToggle = DrawerToggleListener(drawer, drawerLayout!!, drawer.requireActivity(), drawerLayout, null as Toolbar?, 0, 0)
            // Syncing through post defers the toggle sync until the drawer layout has been laid
            // out.
            drawerLayout.post(SyncDrawerToggleTask(drawer))
            drawerLayout.addDrawerListener(drawer.drawerToggle!!)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0f
    }

    override fun onMenuItemSelected(item: Feature) {
        // Drawer selections open with refresh and without popping the back stack.
        openModule(this, item, false, true)
    }

    override fun finish() {
        super.finish()
        // The exit animation is applied after super.finish, so it covers the transition away from
        // this activity.
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        regulationMenuItem = menu.findItem(R.id.nav_regulation)
        policyMenuItem = menu.findItem(R.id.nav_policy)
        reportMenuItem = menu.findItem(R.id.nav_report)
        // Only the regulation item depends on a feature flag (101); policy and report are always
        // visible.
        if (!isFeatureEnabled(101)) regulationMenuItem?.isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The home button toggles the drawer: an open drawer closes all drawers, otherwise the
        // drawer opens. Nothing happens without a drawer layout.
        if (id == android.R.id.home) {
            val drawerLayout = drawerFragment?.drawerLayout
            if (drawerLayout != null) {
                if (drawerFragment?.drawerLayout?.isDrawerOpen(drawerFragment!!.fragmentView!!) == true) {
                    drawerFragment?.drawerLayout?.closeDrawers()
                } else {
                    drawerFragment?.drawerLayout?.openDrawer(8388611)
                }
            }
        } else if (id == R.id.nav_report) {
            // Any exception, such as having no app that handles mailto, is swallowed, so the
            // report item then does nothing.
            try {
                val uri = Uri.fromParts("mailto", getString(R.string.support_email), null)
                val email = Intent(Intent.ACTION_SENDTO, uri)
                // The subject is built from the app name and a fixed build string.
                email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_support_subject, "${getString(R.string.app_name)} 1.22.8"))
                this@MainActivity.startActivity(email)
                this@MainActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
            } catch (_: Exception) {}
        } else if (id == R.id.nav_policy) {
            val policy = Intent(this@MainActivity, PrivacyPolicyActivity::class.java)
            // The policy text comes from the active group; with no active group the activity opens
            // without a "text" extra.
            MKApp.instance!!.settings.activeGroup?.let { policy.putExtra("text", it.privacyPolicy) }
            this@MainActivity.startActivity(policy, null)
            this@MainActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
        } else if (id == R.id.nav_regulation) {
            val regulation = Intent(this@MainActivity, PrivacyPolicyActivity::class.java)
            // Regulations use the same activity as the privacy policy, marked with the
            // "regulations" extra.
            regulation.putExtra("regulations", true)
            this@MainActivity.startActivity(regulation, null)
            this@MainActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
        } else {
            return super.onOptionsItemSelected(item)
        }
        // Every item handled above reports true; other items are passed to the superclass.
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(accessDeniedReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(profileStatusReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(agendaGroupsReceiver)
        isActive = false
    }

    override fun onBackPressed() {
        // Back closes the drawer first, then pops the fragment back stack, then steps back in a
        // WebView, then returns to the default module, and only then performs the default back.
        if (drawerFragment?.drawerLayout?.isDrawerOpen(8388611) == true) {
            drawerFragment?.drawerLayout?.closeDrawers()
        } else if (supportFragmentManager.backStackEntryCount >= 1) {
            val fm = supportFragmentManager
            fm.popBackStack()
        } else {
            // The last fragment in the manager's list is checked for a WebFragment whose WebView
            // has history.
            val fragments = supportFragmentManager.fragments
            var fragment: Fragment? = null
            if (fragments != null) {
                val count = fragments.size
                if (count > 0) {
                    fragment = fragments[count - 1]
                }
            }
            if (fragment is WebFragment && fragment.requireView().findViewById<WebView>(R.id.webView).canGoBack()) {
                fragment.requireView().findViewById<WebView>(R.id.webView).goBack()
            } else {
                val user = UserService(this)
                val item = appConfig?.findNavigableItem(user.isLoggedIn, appConfig?.defaultMenuItem ?: 0)
                // From any other module, back returns to the default module with pop and refresh;
                // on the default module it falls through to super, which leaves the activity.
                if (item != null && currentModuleType != item.type) {
                    openModule(this, item, true, true)
                } else {
                    super.onBackPressed()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The same precondition as in onCreate: without config nothing below runs, because
        // isConfigReady has already redirected.
        if (!isConfigReady()) return

        // Access-code gate. With no active conference, or a conference that doesn't require a
        // code, the check passes. Otherwise "accessCodeConfirmed" must be true in the store keyed
        // by "config_" plus the slug.
        val active = MKApp.instance!!.settings.activeConference
        val pass = if (active != null) {
            val cPrefs = PrefsStore("config_" + MKApp.instance!!.accountInfo.slug, false)
            !active.requiresAccessCode || cPrefs.getBoolean("accessCodeConfirmed", false)
        } else {
            true
        }

        // A failed gate clears the active conference, opens the event switcher and finishes, so
        // none of the refresh steps run.
        if (!pass) {
            MKApp.instance!!.settings.clearActive(false)
            startActivity(Intent(this, EventSwitcherActivity::class.java))
            overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.empty)
            finish()
            return
        } else {
            drawerFragment?.updateScrollState()
            // Chat rooms reload only while the fragment is attached, since reloadRooms runs on the
            // fragment's own state.
            if (currentFragment is ChatRoomsFragment && currentFragment!!.isAdded) {
                (currentFragment as ChatRoomsFragment).reloadRooms()
            }
            // Config is refreshed when the last "refreshConfig" time is more than 1,800,000 ms (30
            // minutes) old and a token is cached. A missing timestamp reads as 0, so the first
            // resume with a token always refreshes.
            if (appConfig != null && System.currentTimeMillis() - appConfig!!.prefs.getLong("refreshConfig", 0L) > 1800000 && MKApp.instance!!.cacheManager.loadToken() != null) {
                appConfig!!.refreshConfig(EmptyCallback(appConfig!!))
            }

            // The notification-tags dialog appears at most once per config prefs, because the flag
            // is stored before the dialog is shown.
            if (isFeatureEnabled(113) && isFeatureEnabled(8) && (appConfig == null || !appConfig!!.prefs.getBoolean("MODULE_NOTIFICATION_TAG", false))) {
                appConfig?.prefs?.putBoolean("MODULE_NOTIFICATION_TAG", true)
                AppUtils.showDialog(
                    this,
                    null as String?,
                    getString(R.string.alert_notifi_tags),
                    getString(R.string.cancel),
                    getString(R.string.notifications),
                    null as String?,
                    MainNavigationLambda(this),
                    null,
                    null,
                    null,
                    false
                )
            }

            // Group refresh, a stale-profile refresh and a menu-state refresh run on every
            // successful resume.
            lifecycleScope.launch { RefreshGroups()() }
            val user = UserService(this)
            user.refreshIfStale(null, false)

            ApiClient2.refreshMenuState(this, MKApp.instance!!.eventDatabase)

            if (appConfig != null) {
                // A logged-in user without a photo is sent to UserActivity, and the return skips
                // the reload and dialogs below until the next resume.
                if (appConfig!!.forceAvatar && user.isLoggedIn && TextUtils.isEmpty(user.userProfile?.photo)) {
                    val profile = Intent(this, UserActivity::class.java)
                    profile.putExtra("showAnimation", false)
                    startActivity(profile, null)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                    return
                }
            }

            // The flag is cleared before openModule, so one profile-status broadcast causes only
            // one reload.
            if (pendingReload) {
                pendingReload = false
                openModule(
                    this,
                    if (appConfig != null) appConfig!!.findNavigableItem(user.isLoggedIn,
                            if (appConfig != null) appConfig!!.defaultMenuItem else 0) else null,
                    true,
                    true
                )
            } else {
                // Otherwise the drawer highlight is re-synced to currentModuleType, which the
                // gates in openModule may have restored.
                drawerFragment?.selectMenuItem(findModule(currentModuleType))
            }

            // The prompt repeats on each resume until the user declines it, which stores
            // "askForPublicProfile" true in prefs; making the profile public also stops it.
            if (user.isLoggedIn && appConfig != null
                && appConfig!!.askForPublicProfile && !UserService.isPublicProfile()
                && (appConfig == null || !appConfig!!.prefs.getBoolean("askForPublicProfile", false))
            ) {
                showProfilePrompt(null)
            }

            // The tag check keeps repeated resumes from stacking password dialogs, and the dialog
            // cannot be cancelled, so the user must change the password or use the logout action.
            if (user.isLoggedIn && user.userProfile?.changePassword == true && !AppUtils.isDialogShown(this, "DialogForcePass")) {
                val onLogout = LoadPushTokenAction(this)
                val onChange = LoadingRequestLambda(this)
                val passwordDialog = ChangePasswordDialog2()
                passwordDialog.onLogout = onLogout
                passwordDialog.onPasswordChanged = onChange
                passwordDialog.isCancelable = false
                passwordDialog.show(supportFragmentManager, "DialogForcePass")
            }
        }
    }

    // ===================================================================
    // Private helpers
    // ===================================================================

    /**
     * Finds a [Feature] by type from the app config.
     */
    fun findModule(moduleType: Int): Feature? =
            if (appConfig != null) appConfig!!.findMenuItem(moduleType) else null

    /**
     * Checks that account info and config are ready; redirects to SplashActivity if not.
     */
    fun isConfigReady(): Boolean {
        // Ready means a non-empty slug and, after refreshEndpoints, a non-empty user API URL; each
        // call therefore refreshes the endpoints as a side effect.
        if (!AppUtils.isEmpty(MKApp.instance!!.accountInfo.slug)) {
            val endpoints = MKApp.instance!!.accountInfo
            endpoints.refreshEndpoints()
            if (!AppUtils.isEmpty(endpoints.userApiUrl)) return true
        }
        // When not ready, SplashActivity starts in a new, cleared task, which removes this
        // activity's back stack.
        val splash = Intent(applicationContext, SplashActivity::class.java)
        splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        this@MainActivity.startActivity(splash, null)
        this@MainActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
        return false
    }

    /**
     * Returns true if the given feature type is enabled in the current config.
     */
    fun isFeatureEnabled(moduleType: Int): Boolean =
        if (appConfig != null) appConfig!!.isModuleEnabled(moduleType) else false

    /**
     * Opens the login screen activity with conference colors and optional title.
     */
    fun openLoginScreen(title: String?) {
        // accountInfo.slug is used as the conference slug.
        val conf = MKApp.instance!!.settings.findConferenceBySlug(MKApp.instance!!.accountInfo.slug)
        // The conference found for the slug, which may be null, is passed with flags for a back
        // button and conference colours.
        val login = Intent(this@MainActivity, LoginActivity::class.java)
        login.putExtra("showBack", true)
        login.putExtra("confColors", true)
        login.putExtra("conference", conf)
        login.putExtra("title", title)
        startActivity(login, null)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    /**
     * Shows a dialog asking the user whether they want to make their profile public.
     */
    fun showProfilePrompt(item: Feature?) {
        // No second prompt opens while one tagged "DialogProfile" is already showing.
        if (AppUtils.isDialogShown(this, "DialogProfile")) return
        // Custom publicProfileText from the config is used when present, otherwise the default
        // question string.
        val question = if (TextUtils.isEmpty(appConfig?.publicProfileText)) getString(R.string.dialog_ask_profile_status) else appConfig?.publicProfileText
        val yes = getString(R.string.yes)
        val no = getString(R.string.no)
        val negativeClicked: () -> Unit = {
            appConfig?.prefs?.putBoolean("askForPublicProfile", true)
        }
        // The "no" label is passed before "yes". The first lambda shows progress and makes the
        // profile public, handing item (null when called from onResume) to ProfileUpdateCallback.
        // negativeClicked stores the flag that stops onResume from prompting again.
        AppUtils.showDialog(this, null as String?, question, no, yes, null as String?,
            {
                showProgress(R.string.in_progress)
                UserService(applicationContext).setPublic(true, ProfileUpdateCallback(this, item))
            },
            negativeClicked, null, "DialogProfile", false)
    }
}
