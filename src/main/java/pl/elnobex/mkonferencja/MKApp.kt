/*
 * Holds the process-wide application object, which builds per-account repositories and databases
 * on demand; each one is cached against the current account id from accountInfo and is closed and
 * rebuilt when that id changes. resetState closes and drops these caches, and it runs on a
 * data-version mismatch at startup, on the logout broadcast and in onTerminate. Activity lifecycle
 * callbacks count started and visible activities, open a log session, send the user to the lock
 * screen when the account's config requires a PIN, and show a banner every few starts. A process
 * lifecycle observer closes and uploads the log session on background, and refetches remote config
 * and schedules a connection job on foreground. attachBaseContext sets the static instance and
 * crash reporting before onCreate sets up Firebase, the notification channel, shortcuts and the
 * local broadcast receivers.
 */
package pl.elnobex.mkonferencja

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.common.main.BuildConfig
import app.sync.ActivityRepository
import app.sync.ApiClient2
import app.sync.ApiEndpoints
import app.sync.AppConfig
import app.sync.ConferenceRepository
import app.sync.AppUtils
import app.sync.DatabaseHelper
import app.sync.MeetingRepository
import app.sync.PrefsStore
import app.auth.SessionManager
import e.a.a.f.chat.ChatRepository
import app.session.store.LogManager
import app.session.store.SessionCloser
import app.store.tasks.WallRepository
import app.model.Conference
import app.base.BaseActivity

import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import java.util.HashMap

import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import boofcv.concurrency.BoofConcurrency

import org.acra.ACRA
import org.acra.ReportField
import org.acra.config.CoreConfigurationBuilder
import org.acra.config.HttpSenderConfigurationBuilder
import org.acra.sender.HttpSender

import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.BannerActivity
import pl.elnobex.mkonferencja.activities.ClearActivity
import pl.elnobex.mkonferencja.activities.EventSwitcherActivity
import pl.elnobex.mkonferencja.activities.LockScreenActivity
import pl.elnobex.mkonferencja.activities.LoginActivity
import pl.elnobex.mkonferencja.activities.MainActivity
import pl.elnobex.mkonferencja.activities.RegisterActivity
import pl.elnobex.mkonferencja.activities.SplashActivity
import pl.elnobex.mkonferencja.manager.ConnectionJobService

/**
 * Registers itself for activity lifecycle callbacks in onCreate, so the onActivity* methods below
 * see every activity in the process.
 */
class MKApp : Application(), Application.ActivityLifecycleCallbacks {
    var remoteConfig: FirebaseRemoteConfig? = null

    /**
     * Backing fields for the lazy getters below; resetState nulls the account-bound ones, while
     * _settings, _appConfig, _accountInfo and _logManager survive it.
     */
    private var _cacheManager: SessionManager? = null
    private var _settings: ConferenceRepository? = null
    private var _userData: ApiClient2? = null
    private var _conferenceStore: WallRepository? = null
    val lifecycleHelper = OkHttpClient()
    private var _eventDatabase: ChatRepository? = null
    private var userData2: ActivityRepository? = null
    private var _logStore: MeetingRepository? = null
    private var _logManager: LogManager? = null
    private var _dataStorage: DatabaseHelper? = null
    private var _appConfig: AppConfig? = null
    private var _accountInfo: ApiEndpoints? = null
    /**
     * onForeground sets it from inBackground, and it starts true, so the PIN check in
     * onActivityStarted also applies to the first start of the process.
     */
    var shouldCheckLock = true
    /**
     * activityCount counts every started activity, startedActivityCount leaves out SplashActivity,
     * and visibleActivityCount also leaves out LoginActivity and EventSwitcherActivity;
     * onActivityStopped applies the same exclusions so each returns to zero.
     */
    private var activityCount = 0
    private var startedActivityCount = 0
    private var visibleActivityCount = 0
    /**
     * Stays true until the process observer receives ON_START and is set back to true on ON_STOP.
     */
    var inBackground = true
    var valueCache = HashMap<String, String>()

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Assigned before any other work in this method, so the static instance is available to
        // everything that runs after it here and in onCreate.
        instance = this
        // wipe local data once whenever the stored clear version differs
        val publicConfig = PrefsStore("publicConfig", false)
        // A fresh install reads the default 0, which differs, so the wipe also runs once on first
        // launch; no repository exists yet, so resetState here only empties valueCache and the
        // session field.
        if (publicConfig.getInt("clearVersion", 0) != 4) {
            resetState(true)
            AppUtils.clearAppData(this, false)
            publicConfig.putInt("clearVersion", 4)
        }
        // Initialised in attachBaseContext, which runs before onCreate, so crashes in onCreate are
        // also posted; only the listed fields go into a report.
        ACRA.init(this, CoreConfigurationBuilder().withBuildConfigClass(BuildConfig::class.java)
                .withReportContent(ReportField.APP_VERSION_NAME, ReportField.APP_VERSION_CODE, ReportField.PACKAGE_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.BRAND, ReportField.STACK_TRACE)
                .withPluginConfigurations(HttpSenderConfigurationBuilder().withHttpMethod(HttpSender.Method.POST)
                        .withUri("https://tools.devstudio.example/api/v/1/android/4/crash.json?name=devstudio.app").build()))
    }

    /**
     * Reuses the repository while its userKey equals accountId; otherwise it closes the old
     * database before building a new one, so only one stays open. A null id matches a null key
     * through TextUtils.equals, so a null-keyed repository is reused.
     */
    val clientStorage: ActivityRepository get() {
        val key = accountId
        if (userData2 != null && TextUtils.equals(userData2!!.userKey, key)) return userData2!!
        if (userData2 != null) userData2!!.database.close()
        userData2 = ActivityRepository(this, key)
        return userData2!!
    }

    /**
     * When the slug is null this triggers initApiAndSlug, but it still returns the value read before
     * that call. The first read after a reset can therefore be null.
     */
    val accountId: String?
        get() {
            val uid = accountInfo.slug
            if (uid == null) initApiAndSlug()
            return uid
        }

    /**
     * Creates one ApiEndpoints on first access; when isValid is false, initApiAndSlug reconfigures
     * that same instance rather than replacing it.
     */
    val accountInfo: ApiEndpoints get() {
        if (_accountInfo == null) _accountInfo = ApiEndpoints()
        // initApiAndSlug uses the _accountInfo field directly rather than this getter, so the
        // reconfiguration does not recurse back here.
        if (_accountInfo != null && !_accountInfo!!.isValid) initApiAndSlug()
        return _accountInfo!!
    }

    /**
     * Uses the same cache-or-reopen scheme as clientStorage, keyed on the repository's namespace.
     */
    val eventDatabase: ChatRepository get() {
        val key = accountId
        if (_eventDatabase != null && TextUtils.equals(_eventDatabase!!.namespace, key)) return _eventDatabase!!
        if (_eventDatabase != null) _eventDatabase!!.database.close()
        _eventDatabase = ChatRepository(this, key)
        return _eventDatabase!!
    }

    /**
     * _accountInfo!! relies on the accountId read above, which goes through accountInfo and
     * creates _accountInfo first. The cache is keyed on both the account id and the user name.
     */
    val dataStorage: DatabaseHelper get() {
        val key = accountId
        // For example, if the account id stays the same but the language changes, this check fails
        // and the helper is closed and reopened with the new language.
        if (_dataStorage != null && TextUtils.equals(_dataStorage!!.prefix, key) && TextUtils.equals(_dataStorage!!.suffix,
                        _accountInfo!!.language)) return _dataStorage!!
        if (_dataStorage != null) _dataStorage!!.close()
        _dataStorage = DatabaseHelper(this, key, _accountInfo!!.language)
        return _dataStorage!!
    }

    /**
     * Built once and never cleared by resetState, so it survives logout; initApiAndSlug reads
     * _settings directly, so it ignores the stored active slug until this getter has been called
     * at least once.
     */
    val settings: ConferenceRepository get() {
        if (_settings == null) _settings = ConferenceRepository(this)
        return _settings!!
    }

    /**
     * Rebuilt on the next access after resetState nulls it.
     */
    val userData: ApiClient2 get() {
        if (_userData == null) _userData = ApiClient2(this)
        return _userData!!
    }

    /** Setting it (null drops the cached config) replaces the cache that the getter fills per account id. */
    var appConfig: AppConfig?
        get() = getAppConfigFor(accountId)
        set(value) { _appConfig = value }

    /**
     * A null key returns null, so the PIN and banner checks that go through appConfig do nothing
     * when there is no account. The single cached slot is replaced, without any close, whenever
     * the key changes.
     */
    fun getAppConfigFor(key: String?): AppConfig? {
        if (key == null) return null
        if (_appConfig != null && TextUtils.equals(_appConfig!!.eventKey, key)) return _appConfig
        _appConfig = AppConfig(this, key)
        return _appConfig
    }

    /**
     * Every access reads the active group guid again and strips its hyphens, for example
     * "12ab-34cd" becomes "12ab34cd", then updates the existing instance instead of recreating it.
     */
    val logManager: LogManager get() {
        val uuid = ConferenceRepository.activeGroupGuidPlain().replace("-", "")
        if (_logManager != null) {
            _logManager!!.deviceUuid = uuid
        } else _logManager = LogManager(this, uuid)
        return _logManager!!
    }

    /**
     * Same cache-or-reopen scheme, keyed on userKey, but it closes the dbHelper when the account
     * changes.
     */
    val logStore: MeetingRepository get() {
        val key = accountId
        if (_logStore != null && TextUtils.equals(_logStore!!.userKey, key)) return _logStore!!
        if (_logStore != null) _logStore!!.dbHelper.close()
        _logStore = MeetingRepository(this, key)
        return _logStore!!
    }

    /**
     * Same cache-or-reopen scheme, keyed on wallId.
     */
    val conferenceStore: WallRepository
        get() {
            val key = accountId
            if (_conferenceStore != null && TextUtils.equals(_conferenceStore!!.wallId, key)) return _conferenceStore!!
            if (_conferenceStore != null) _conferenceStore!!.database.close()
            _conferenceStore = WallRepository(this, key)
            return _conferenceStore!!
        }


    override fun onCreate() {
        super.onCreate()
        // ProcessLifecycleOwner reports ON_START and ON_STOP for the process as a whole rather
        // than for single activities, which drives the background and foreground handling in
        // AppLifecycleObserver.
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleObserver())
        // Switches BoofCV to its single-threaded code paths for the whole process.
        BoofConcurrency.USE_CONCURRENT = false
        registerActivityLifecycleCallbacks(this)
        FirebaseApp.initializeApp(this)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        val channelName = getString(R.string.general_channel)
        // Notification channels exist only from API 26; this registers the channel with id
        // "general" at high importance.
        if (Build.VERSION.SDK_INT >= 26) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            val channel = NotificationChannel("general", channelName, NotificationManager.IMPORTANCE_HIGH)
            manager?.createNotificationChannel(channel)
        }
        remoteConfig = FirebaseRemoteConfig.getInstance()
        // With a 60-second minimum fetch interval, a fetchAndActivate call made within a minute of
        // the last fetch uses the cached values.
        val config = FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(60).build()
        remoteConfig?.setConfigSettingsAsync(config)
        // Dynamic shortcuts need API 25; the whole dynamic list is replaced on each process start
        // with the two entries id0 and id1.
        if (Build.VERSION.SDK_INT >= 25) {
            val shortcutManager = getSystemService(ShortcutManager::class.java)
            val clearIntent = Intent(this, ClearActivity::class.java)
            clearIntent.action = Intent.ACTION_VIEW
            val clearShortcut = ShortcutInfo.Builder(this, "id0").setShortLabel(getString(R.string.clear))
                    .setLongLabel(getString(R.string.clear_data))
                    .setIcon(Icon.createWithResource(this, R.mipmap.ic_clear))
                    .setIntent(clearIntent).build()
            val mkIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://eventapp.example"))
            val mk = ShortcutInfo.Builder(this, "id1").setShortLabel(getString(R.string.mk_title))
                    .setLongLabel(getString(R.string.mk_title))
                    .setIcon(Icon.createWithResource(this, R.mipmap.ic_mk))
                    .setIntent(mkIntent).build()
            shortcutManager?.dynamicShortcuts = listOf(clearShortcut, mk)
        }
        // Registered with LocalBroadcastManager, so only in-process broadcasts with these exact
        // action strings reach them; the receiver properties below are initialised during
        // construction, before onCreate runs.
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, IntentFilter("mmlogin-event-logout"))
        LocalBroadcastManager.getInstance(this).registerReceiver(showEventsReceiver, IntentFilter("EVENT_SHOW_EVENTS_LIST"))
    }

    /**
     * Clears the active conference only if settings has already been built, then restarts the task
     * at EventSwitcherActivity. NEW_TASK is required when starting an activity from the
     * application context, and CLEAR_TASK drops the old back stack.
     */
    private val showEventsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (_settings != null) _settings!!.clearActive(false)
            val i = Intent(baseContext, EventSwitcherActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(i)
        }
    }

    /**
     * Android calls onTerminate only in emulated processes, so on devices this cleanup does not
     * normally run.
     */
    override fun onTerminate() {
        super.onTerminate()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(showEventsReceiver)
        resetState(true)
    }

    /**
     * resetState(true) closes every account store and drops the session before the task restarts
     * at SplashActivity with a cleared back stack.
     */
    private val logoutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            resetState(true)
            val i = Intent(baseContext, SplashActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(i)
        }
    }

    /**
     * Does nothing unless the remote flag "connection_info" is set and the API is 23 or higher.
     * With timeout 10 the job may run between 10000 and 18000 ms later. Every call uses job id 0,
     * so a new schedule replaces any pending one.
     */
    fun scheduleConnectionJob(timeout: Int) {
        if (!FirebaseRemoteConfig.getInstance().getBoolean("connection_info")) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val compName = ComponentName(this, ConnectionJobService::class.java)
        val builder = JobInfo.Builder(0, compName)
        builder.setMinimumLatency(timeout * 1000L)
        builder.setOverrideDeadline((timeout + 8) * 1000L)
        val scheduler = getSystemService(JobScheduler::class.java)
        scheduler.schedule(builder.build())
    }

    /**
     * Closes each database before dropping the reference so that no handle stays open; with
     * clearSession false the SessionManager is kept.
     */
    fun resetState(clearSession: Boolean) {
        _userData = null
        if (_conferenceStore != null) _conferenceStore!!.database.close()
        _conferenceStore = null
        if (_eventDatabase != null) _eventDatabase!!.database.close()
        _eventDatabase = null
        if (userData2 != null) userData2!!.database.close()
        userData2 = null
        if (_logStore != null) _logStore!!.dbHelper.close()
        _logStore = null
        if (_dataStorage != null) _dataStorage!!.close()
        _dataStorage = null
        valueCache.clear()
        if (clearSession) {
            _cacheManager = null
        }
    }

    /**
     * Created on first access and rebuilt after resetState(true) clears it.
     */
    val cacheManager: SessionManager get() {
        var sm = _cacheManager
        if (sm != null) return sm
        sm = SessionManager(this)
        _cacheManager = sm
        return sm
    }

    /**
     * Accessing logManager first makes sure _logManager exists, so startSession at the end runs.
     */
    fun initApiAndSlug() {
        logManager
        val uuid = ConferenceRepository.activeGroupGuid(false)
        // First sets the endpoints with no slug; a second configure below adds the stored
        // activeSlug if there is one.
        if (_accountInfo != null) _accountInfo!!.configure(this, uuid, null)
        var conference: Conference? = null
        if (_settings != null) {
            conference = Conference()
            conference.slug = _settings!!.preferences.getString("activeSlug", null)
            conference.securityMode = _settings!!.preferences.getInt("activeMode", 0)
            // Without a stored slug the second configure is skipped, and the slug stays unset.
            if (conference.slug == null) conference = null
        }
        if (conference != null && _accountInfo != null) _accountInfo!!.configure(this, uuid, conference.slug)
        // Starts the log session with whatever slug the configuration produced, which may be null.
        if (_logManager != null) _logManager!!.startSession(_accountInfo?.slug)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // NOP
    }

    override fun onActivityDestroyed(activity: Activity) {
        val name = activity.localClassName
    }

    override fun onActivityPaused(activity: Activity) {
        // NOP
    }

    /**
     * Only BaseActivity subclasses are checked; the update check runs in the activity's
     * lifecycleScope, so it is cancelled when that activity is destroyed.
     */
    override fun onActivityResumed(activity: Activity) {
        val name = activity.localClassName
        if (BaseActivity::class.java.isAssignableFrom(activity.javaClass)) {
            val ba = activity as BaseActivity
            ba.lifecycleScope.launch { ba.checkForUpdates(activity) }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // NOP
    }

    override fun onActivityStarted(activity: Activity) {
        val name = activity.localClassName.also { "ACTIVITY STATUS STARTED : $it" }
        activityCount++
        if (activity.javaClass != SplashActivity::class.java) {
            // The count moving to 1 marks the first non-splash activity of a run, which starts a
            // log session for the current slug.
            startedActivityCount++
            if (startedActivityCount == 1) logManager.startSession(accountInfo.slug)
        }
        // These exclusions compare exact classes, so subclasses of the listed activities still get
        // the PIN check. REORDER_TO_FRONT brings an existing lock screen forward instead of
        // stacking a second one.
        if (shouldCheckLock && activity.javaClass != SplashActivity::class.java &&
                activity.javaClass != LoginActivity::class.java &&
                activity.javaClass != EventSwitcherActivity::class.java &&
                activity.javaClass != LockScreenActivity::class.java) {
            val appConfig = this.appConfig
            if (appConfig != null && appConfig.requirePin) {
                val intent = Intent(this, LockScreenActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                startActivity(intent)
            }
        }
        val config = _appConfig
        // Reads the _appConfig field directly, so no banner appears until appConfig has been
        // built. visibleActivityCount is still 0 here because it is only incremented below,
        // meaning no other counted activity is visible.
        if (config != null && config.bannerDisplay > 0 && config.bannerDisplayTime > 0 && visibleActivityCount == 0 && MainActivity.isActive) {
            if (activity !is LoginActivity &&
                    activity !is RegisterActivity &&
                    activity !is EventSwitcherActivity &&
                    activity !is BannerActivity) {
                val appConfig = this.appConfig
                if (appConfig != null) {
                    // the banner is shown once per bannerDisplay app starts
                    var c = appConfig.prefs.getLong("bannerShowsCount", 0L)
                    // With bannerDisplay 3 the stored count goes 0, 1, 2 and then resets to 0, so
                    // the banner opens on every third qualifying start, and only if a URL is set
                    // and no BaseActivity is resumed.
                    if (c == 0L && !appConfig.bannerUrl.isNullOrEmpty() && !BaseActivity.resumed)
                        activity.startActivity(Intent(activity, BannerActivity::class.java))
                    c++
                    if (c >= appConfig.bannerDisplay) c = 0
                    appConfig.prefs.putLong("bannerShowsCount", c)
                }
            }
        }
        if (activity.javaClass != SplashActivity::class.java && activity.javaClass != LoginActivity::class.java && activity.javaClass != EventSwitcherActivity::class.java) {
            // Incremented after the banner check so that the zero test above refers only to
            // earlier activities.
            visibleActivityCount++
        }
    }

    /**
     * Mirrors the exclusions in onActivityStarted so that each counter is decremented exactly when
     * it was incremented.
     */
    override fun onActivityStopped(activity: Activity) {
        val name = activity.localClassName
        if (activity.javaClass != SplashActivity::class.java && activity.javaClass != LoginActivity::class.java && activity.javaClass != EventSwitcherActivity::class.java) {
            visibleActivityCount--
        }
        activityCount--
        if (activity.javaClass != SplashActivity::class.java) {
            startedActivityCount--
        }
    }

    inner class AppLifecycleObserver : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onBackground() {
            inBackground = true
            val log = logManager
            // Closes the session with the current epoch time in seconds and a retry counter of 3,
            // then resets the static session start and begins uploading the log.
            SessionCloser(log, "LogManager", (System.currentTimeMillis() / 1000).toInt(), LogManager.RetryCounter(3)).start()
            LogManager.sessionStart = 0
            log.startUpload()
            if (FirebaseRemoteConfig.getInstance().getBoolean("connection_info") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Uses the same flag and API gate as scheduleConnectionJob; cancelAll removes
                // every job this app has scheduled, not just job id 0.
                getSystemService(JobScheduler::class.java).cancelAll()
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onForeground() {
            // Copies inBackground before it is cleared, so the lock check follows whether the
            // process was in the background.
            shouldCheckLock = inBackground
            inBackground = false
            remoteConfig?.fetchAndActivate()
            // Schedules the connection job for 10 seconds after the process comes to the
            // foreground.
            scheduleConnectionJob(10)
        }
    }

    /**
     * Set in attachBaseContext; it stays null until then.
     */
    companion object {
        @JvmField
        var instance: MKApp? = null
    }
}
