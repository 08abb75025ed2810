/*
 * Runs the splash screen: it finds a conference, either from a code the user types or scans or
 * from stored state, and then hands off to the login screen or the app. onCreate wires up the
 * result launcher and the buttons, then starts SplashLangCoroutine. The callback classes handed
 * out here (SplashResetCallback, SplashLoginCallback, SplashAuthCallback and others) receive this
 * activity, so the public methods below act as the steps of the flow. A code goes through
 * checkConferenceCode to an HTTP request. A chosen conference goes through startInitConference, a
 * config refresh, a user-group refresh, checkUserThenInit and startConference.
 */
package pl.elnobex.mkonferencja.activities

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import app.base.BaseActivity2
import app.dialog.TextInputDialog
import app.model.Conference
import app.sync.ApiClient
import app.sync.ConferenceRepository
import app.sync.ImageLoader
import app.sync.LocaleUtils
import app.sync.SimpleResultCallback
import app.sync.ErrorCallback
import app.auth.ResponseListener
import app.auth.UserService
import app.ui.callbacks.SplashAuthCallback
import app.ui.callbacks.SplashContinueAction
import app.ui.callbacks.SplashFinishAction
import app.ui.callbacks.SplashInitRunnable
import app.ui.callbacks.SplashLangCoroutine
import app.ui.callbacks.SplashLaunchCoroutine
import app.ui.callbacks.SplashLoginCallback
import app.ui.callbacks.SplashLoginCallback2
import app.ui.callbacks.SplashNavigationTask
import app.ui.callbacks.SplashResetCallback
import app.ui.callbacks.StartAppCoroutine
import app.ui.callbacks.SplashStartCoroutineAction
import app.util.AppUtils
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import java.util.Locale

class SplashActivity : BaseActivity2() {
    /**
     * Main-thread handler that carries the posted init, navigation and launch tasks. onDestroy
     * drops whatever is still pending, so none of them runs after the activity is destroyed.
     */
    val handler = Handler(Looper.getMainLooper())
    val delayHandler = Handler(Looper.getMainLooper())

    /**
     * Assigned at the start of startInitConference. Being lateinit, reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pendingConference: Conference
    /**
     * Timestamp in milliseconds that remainingDelay measures from. It is set in onCreate and reset
     * by launchData when no account slug is stored.
     */
    var startTime: Long = 0

    // Register the input activity result launcher.
    lateinit var inputLauncher: ActivityResultLauncher<Intent>


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // The launcher is registered during onCreate because the Activity Result API requires
        // registration before the activity starts.
        inputLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val code = result.data?.getStringExtra("code")
                // The checks run on the raw code before stripping. Anything starting with "http"
                // or longer than 8 characters is rejected, so a 9-character code shows the error.
                // A null code counts as length 0 and goes on to the else branch.
                if (code?.startsWith("http") == true || (code?.length ?: 0) > 8) {
                    AppUtils.showMessage(this, this@SplashActivity.getString(R.string.error_incorrect_code))
                } else {
                    findViewById<AppCompatEditText?>(R.id.editTextGuid)?.let {
                        // Use a regex to keep only alphanumeric characters.
                        it.setText(code?.replace(Regex("[^a-zA-Z0-9]"), ""))
                    }
                    // The code is read back from the field rather than taken from the code
                    // variable, so the stripped text is what gets checked. Stripping also removes
                    // "-", so a scanned "-1234" arrives here as "1234".
                    checkConferenceCode(this@SplashActivity, AppUtils.getText(findViewById<AppCompatEditText>(R.id.editTextGuid)))
                }
            }
        }

        // Starts the window that remainingDelay uses to keep the splash up for at least one
        // second.
        startTime = System.currentTimeMillis()
        findViewById<ImageView?>(R.id.imageViewLogoMain)?.visibility = View.GONE
        findViewById<ImageView?>(R.id.imageViewLogoSmall)?.visibility = View.GONE
        findViewById<ConstraintLayout?>(R.id.activitySplash)?.setBackgroundColor(Color.WHITE)

        findViewById<MaterialButton>(R.id.buttonCodeInfo).setOnClickListener {
            AppUtils.showDialog(
                this,
                message = this@SplashActivity.getString(R.string.mk_events_code_info),
                positiveText = this@SplashActivity.getString(R.string.ok)
            )
        }

        // Picks the site by device language: "pl" gets one address and every other language gets
        // the other.
        findViewById<ImageView>(R.id.imageViewLogoSmall).setOnClickListener {
            val language = Locale.getDefault().language
            if (language == "pl") {
                AppUtils.openUrl(this@SplashActivity, "https://events-platform.example")
            } else {
                AppUtils.openUrl(this@SplashActivity, "https://eventsapp.example")
            }
        }

        // Start the initial coroutine.
        lifecycleScope.launch { SplashLangCoroutine(this@SplashActivity)() }
    }

    override fun onDestroy() {
        // Passing null removes every pending runnable and message on each handler.
        handler.removeCallbacksAndMessages(null)
        delayHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }


    /**
     * scheduleSplashInit
     * Posts the init task for the given conference after one second.
     */
    fun scheduleSplashInit(activity: SplashActivity, conference: Conference) {
        // The runnable holds the activity and fires after 1000 ms unless onDestroy removes it
        // first.
        activity.handler.postDelayed(SplashInitRunnable(activity, conference), 1000L)
    }

    /**
     * Shows progress, then picks the server from the code's format. For example, "123456" (exactly
     * six digits) uses the demo default, "-1234" (five characters starting with "-") uses the dev
     * default with guid "1234", and any other code uses the main default. In every branch the
     * system property "kikeevents.server" replaces the default when it is set.
     */
    fun checkConferenceCode(activity: SplashActivity, guid: String) {
        activity.showProgress(activity.getString(R.string.checking_in))
        val app = MKApp.instance!!
        val settings = app.settings

        // Callback handles refreshed configuration and API responses.
        val listener = SplashResetCallback(activity, guid)

        // Determine language
        val language = Locale.getDefault().language

        // Determine base domain based on guid format.
        val baseDomain = when {
            guid.length == 6 && guid.matches(Regex("\\d+")) -> System.getProperty("kikeevents.server", "https://demo.events-platform.example")
            guid.length == 5 && guid.startsWith("-") -> {
                // Remove minus sign for dev domain.
                val newGuid = guid.replace("-", "")
                // This branch returns directly, so the request carries the guid without the minus
                // sign and the call at the end of the method is skipped.
                return performCheckConferenceCodeRequest(settings, listener, System.getProperty("kikeevents.server", "https://dev.events-platform.example"), newGuid, language)
            }
            else -> System.getProperty("kikeevents.server", "https://events-platform.example")
        }
        performCheckConferenceCodeRequest(settings, listener, baseDomain, guid, language)
    }

    /**
     * Builds base + "/api/" + apiVersion + "/" + guid + "/conference-group.json?lang=" + language.
     * For guid 123456 and language "en", the path ends in "/123456/conference-group.json?lang=en".
     * The request is enqueued asynchronously, and its result goes to a SimpleResultCallback built
     * from the repository and the listener.
     */
    private fun performCheckConferenceCodeRequest(
        settings: ConferenceRepository,
        listener: ErrorCallback,
        baseDomain: String,
        guid: String,
        language: String
    ) {
        // Build URL.
        val url = StringBuilder(baseDomain)
            .append("/api/")
            .append(MKApp.instance!!.accountInfo.apiVersion)
            .append("/")
            .append(guid)
            .append("/conference-group.json?lang=")
            .append(language)
        val req = settings.get(url.toString())
        req.enqueue(SimpleResultCallback(settings, listener))
    }

    /**
     * showConnectionError
     * Displays an error message indicating connection problems.
     */
    fun showConnectionError(activity: SplashActivity) {
        // Confirming the dialog runs SplashFinishAction.
        AppUtils.showDialog(
            activity,
            title = activity.getString(R.string.error),
            message = activity.getString(R.string.error_connection),
            positiveText = activity.getString(R.string.ok),
            positiveAction = SplashFinishAction(activity)
        )
    }

    /**
     * showCodeInput
     * Displays a dialog requesting a conference code.
     */
    fun showCodeInput(activity: SplashActivity) {
        val listener = SplashLoginCallback2(activity)
        val negative = activity.getString(R.string.cancel)
        val positive = activity.getString(R.string.confirm)
        // The dialog is not cancelable, so the user must leave it through its own buttons.
        val dialog = TextInputDialog().apply {
            this.listener = listener
            this.title = negative
            this.positiveText = positive
            this.isCancelable = false
        }
        try {
            dialog.show(activity.supportFragmentManager, "inputDialog")
        } catch (e: Exception) {
            // show() can throw IllegalStateException once the activity state is saved. This
            // fallback commits with state loss allowed, so the dialog is still added.
            activity.supportFragmentManager.beginTransaction().add(dialog, "inputDialog").commitAllowingStateLoss()
        }
    }

    /**
     * showAccessDenied
     * Shows an error message for denied access.
     */
    fun showAccessDenied(activity: SplashActivity) {
        AppUtils.showDialog(
            activity,
            title = activity.getString(R.string.error),
            message = activity.getString(R.string.error_access_denied),
            positiveText = activity.getString(R.string.ok),
            positiveAction = SplashStartCoroutineAction(activity)
        )
    }

    /**
     * scheduleNavigation
     * Schedules the navigation task after the remaining delay.
     */
    fun scheduleNavigation(activity: SplashActivity) {
        // The delay comes from remainingDelay, so navigation never happens sooner than one second
        // after startTime.
        activity.handler.postDelayed(SplashNavigationTask(activity), activity.remainingDelay())
    }

    /**
     * remainingDelay
     * Computes the remaining delay for splash screen display.
     */
    fun remainingDelay(): Long {
        // If the splash started 300 ms ago, the delay is 700. If it started 1500 ms ago, the
        // result is negative and is clamped to 0.
        var delay = (1000 - (System.currentTimeMillis() - startTime)).coerceAtLeast(0)
        // If there is no slug passed in the intent, use the computed delay; otherwise, no delay.
        if (intent?.extras?.containsKey("slug") == true) return 0
        return delay
    }

    /**
     * showDeniedWithCode
     * Shows a denied access message for the given code.
     */
    fun showDeniedWithCode(activity: SplashActivity, guid: String?) {
        AppUtils.showDialog(
            activity,
            title = activity.getString(R.string.error),
            message = activity.getString(R.string.error_access_denied),
            positiveText = activity.getString(R.string.ok),
            positiveAction = SplashContinueAction(activity, guid)
        )
    }

    /**
     * postLaunch
     * Posts a delayed launch based on the remaining delay.
     */
    fun postLaunch(activity: SplashActivity, launchType: String?) {
        // The extra may be absent or of another type. The safe cast then gives null, which is
        // passed on as the conference.
        val conf = activity.intent.getSerializableExtra("conference") as? Conference
        val delay = activity.remainingDelay()
        // Posting through handler lets onDestroy cancel the launch before the coroutine starts. A
        // null launchType is passed on as "".
        activity.handler.postDelayed({ activity.lifecycleScope.launch { SplashLaunchCoroutine(activity, launchType ?: "", conf).run() } }, delay)
    }

    /**
     * checkUserThenInit
     * Checks user login status then decides whether to perform init.
     */
    fun checkUserThenInit(activity: SplashActivity, conference: Conference, forceInit: Boolean) {
        val userService = UserService(activity)
        // A logged-in user with forceInit false is fetched first, and SplashAuthCallback continues
        // the flow. Otherwise, including any forced init, the conference starts directly.
        if (userService.isLoggedIn && !forceInit) {
            userService.fetchUserWithTags(SplashAuthCallback(activity, conference))
        } else {
            activity.startConference(conference)
        }
    }

    /**
     * On IO it records the conference as initialised, clears the topics in its config and applies
     * the locale. Back on the main dispatcher of lifecycleScope it configures account info and
     * routes the user. A securityMode of 0 counts as public. A non-public conference with no
     * logged-in user goes to the login screen. Every other case runs StartAppCoroutine.
     */
    fun startConference(conference: Conference): Job = lifecycleScope.launch {
        withContext(Dispatchers.IO) {
            val sett = MKApp.instance!!.settings
            val values = ContentValues()
            values.put("islug", conference.slug)
            values.put("igroupGuid", conference.groupGuid)
            values.put("init", 1)
            // SQLiteDatabase.replace inserts the row, or replaces an existing one on a
            // unique-constraint conflict, so running this again for the same conference does not
            // fail.
            sett.dbHelper.writableDatabase.replace("init_conferences", null, values)
            MKApp.instance!!.getAppConfigFor(conference.slug)?.clearTopics()

            LocaleUtils.applyLocale(this@SplashActivity)
        }


        MKApp.instance!!.accountInfo.configure(applicationContext, conference.groupGuid, conference.slug)
        val isPublic = conference.securityMode == 0
        val userService = UserService(this@SplashActivity)

        if (!isPublic && !userService.isLoggedIn) {
            startLoginScreen(this@SplashActivity, conference)
        } else {
            lifecycleScope.launch { StartAppCoroutine(this@SplashActivity).invokeSuspend() }
        }
    }


    /**
     * startLoginScreen
     * Starts the login screen (or event switcher) by launching the corresponding activities.
     */
    fun startLoginScreen(activity: SplashActivity, conference: Conference) {
        // When called from startConference this is always true, because that method only calls
        // here for non-public conferences.
        val showBack = conference.securityMode != 0
        val eventSwitcherIntent = if (showBack) Intent(activity, EventSwitcherActivity::class.java) else null

        val originalIntent = activity.intent
        var extras = originalIntent.extras

        // The incoming extras are copied first. conference and group are put afterwards, so they
        // override any keys of the same name.
        val loginIntent = Intent(activity, LoginActivity::class.java).apply {
            putExtra("showBack", showBack)
            if (extras != null) putExtras(extras)
            putExtra("conference", conference)
            putExtra("group", MKApp.instance!!.settings.getActiveGroup())
        }

        val intentsToLaunch = if (eventSwitcherIntent != null) {
            arrayOf(eventSwitcherIntent, loginIntent)
        } else {
            arrayOf(loginIntent)
        }
        // startActivities builds a back stack with the switcher below login, so Back from login
        // lands on the switcher. finish then removes the splash.
        activity.startActivities(intentsToLaunch)

        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
        activity.finish()
    }

    /**
     * Buckets the screen width: 480 maps to 480, 600 to 640, 720 to 750 and 1440 to 1242. At a
     * density of 2.0 or more, splash1242Tall is tried first.
     */
    fun loadSplashImage(activity: SplashActivity, conference: Conference?) {
        val screenWidth = AppUtils.getScreenWidth(activity)
        val desiredWidth = when {
            screenWidth <= 480  -> 480
            screenWidth <  640  -> 640
            screenWidth <  1080 -> 750
            else                -> 1242
        }

        val scale = AppUtils.getScreenDensity(activity)

        val imageUrl = conference?.let { cnf ->
            if (scale >= 2.0) {
                cnf.splash1242Tall ?: pickImageUrl(cnf, desiredWidth)
            } else {
                pickImageUrl(cnf, desiredWidth)
            }
        }

        // A null or empty URL loads nothing and leaves the current image in place.
        if (!TextUtils.isEmpty(imageUrl)) {

            val splashIv = activity.findViewById<ImageView?>(R.id.imageViewSplash)
            splashIv?.setImageDrawable(null)   // clear stary obraz

            if (imageUrl != null) {
                ImageLoader.loadWithoutSizeMultiplier(splashIv, imageUrl)
            }
        }
    }

    /**
     * Falls back by stepping desired down 100 at a time while the URL is empty and desired is at
     * least 640. From 1242 the steps are 1142 and on to 842 (splash750), 742 and 642 (splash640),
     * and 542 (splash480), which is returned as is, with "" for null.
     */
    fun pickImageUrl(conf: Conference, desired: Int): String {
        val url = when {
            desired >= 1242 -> conf.splash1242
            desired >= 750  -> conf.splash750
            desired >= 640  -> conf.splash640
            else            -> conf.splash480
        }
        return if (url.isNullOrEmpty() && desired >= 640) {
            pickImageUrl(conf, desired - 100)
        } else url ?: ""
    }


    /**
     * The active conference and whether an account slug exists are read on IO. Both branches post
     * the launch, but only the branch with no slug restarts the timer and may reload the image
     * first.
     */
    fun launchData(launchType: String?, reloadImg: Boolean): Job = lifecycleScope.launch {
        var conf: Conference? = null
        var isUserLogged = false
        withContext(Dispatchers.IO) {
            conf = MKApp.instance!!.settings.getActiveConference();
            isUserLogged = AppUtils.hasValue(MKApp.instance!!.accountInfo.slug)
        }

        if(!isUserLogged) {
            // Resetting startTime gives the splash a fresh full second before postLaunch fires.
            startTime = System.currentTimeMillis();

            if (reloadImg) {
                loadSplashImage(this@SplashActivity, conf);
            }

            postLaunch(this@SplashActivity, launchType);
        } else {
            postLaunch(this@SplashActivity, launchType);
        }
    }


    /**
     * Starts the initialization process for a conference.
     */
    fun startInitConference(conference: Conference, forceInit: Boolean): Job = lifecycleScope.launch {
        pendingConference = conference
        withContext(Dispatchers.IO) {
            // The active group is stored before the config refresh, whose callbacks rely on
            // pendingConference and the stored group.
            ConferenceRepository.setActiveGroup(this@SplashActivity, conference.groupGuid, conference);
        }

        // With the safe call, no refresh and no callback happen when no config exists for the
        // slug. On success, the user groups are refreshed and SplashLoginCallback continues the
        // flow.
        MKApp.instance!!.getAppConfigFor(conference.slug)?.refreshConfig(object : ResponseListener<JSONObject> {
            override fun onSuccess(obj: JSONObject?) {
                MKApp.instance!!.userData.refreshUserGroups(
                    UserService.getGroupsArray(),
                    SplashLoginCallback(this@SplashActivity, conference, forceInit)
                )
            }
            override fun onError(apiResponse: ApiClient.ApiResponse) {
                // A missing JSON body, or any code other than 401 or 403, shows the connection
                // error. A 401 or 403 for securityMode 4 or 5 asks for a code, and any other 401
                // or 403 shows access denied. For example, 403 with JSON and mode 4 asks for a
                // code, while 500 shows the connection error.
                if (apiResponse.json == null || !((apiResponse.code == 403) || (apiResponse.code == 401))) {
                    showConnectionError(this@SplashActivity)
                } else if (conference.securityMode == 4 || conference.securityMode == 5) {
                    showCodeInput(this@SplashActivity)
                } else {
                    showAccessDenied(this@SplashActivity)
                }
            }
        })
    }


    companion object {
        const val DEFAULT_CODE = 0
    }



}
