/*
 * Shared base activity: it applies locale and config colors on creation, swaps fragments into one
 * container, tracks a single non-cancelable progress dialog and opens meeting join links. A local
 * broadcast sets the shared offline flag and calls updateFloatingWidget, which attaches or
 * detaches a blinking overlay. onResume calls it again so that each resumed screen matches the
 * current state. Subclasses override loadData, and reloadData keeps only the latest job. onDestroy
 * undoes the receiver, dialog and overlay set up earlier.
 */
package app.base

import android.animation.ObjectAnimator
import android.app.Activity
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.sync.LocaleUtils
import app.utils.AppUtils
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {

    var floatingWidget: View? = null

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    companion object {
        /**
         * Each dot-separated part becomes an Int, so "1.22.8" gives [1, 22, 8]. Parsing stops at
         * the first non-numeric part and leaves it and every later slot at 0, so "1.2a.3" gives
         * [1, 0, 0].
         */
        fun parseVersion(activity: BaseActivity, s: String): IntArray {
            val list = s.split(".")
            val x = IntArray(list.size)
            try {
                for (i in list.indices) {
                    x[i] = list[i].toInt()
                }
            } catch (e: Exception) {
            }
            return x
        }

        /**
         * Shared by all instances: resumed follows the latest onResume or onPause, and offline
         * follows the latest connection broadcast.
         */
        var resumed = false
        var offline = false
    }

    var progressDialog: LoadingDialog? = null
    var dataJob: Job? = null

    /**
     * The JVM names keep these getters from clashing with the getAppConfig, getAccentColor and
     * getPrimaryColor functions below. A null MKApp.instance throws here. A null config falls back
     * to resource colors and a UTC time zone.
     */
    @get:JvmName("appConfigValue")
    val appConfig get() = MKApp.instance!!.appConfig
    @get:JvmName("accentColorValue")
    val accentColor get() = appConfig?.accentColor ?: ContextCompat.getColor(this, R.color.accent2)
    @get:JvmName("primaryColorValue")
    val primaryColor get() = appConfig?.primaryColor ?: ContextCompat.getColor(this, R.color.primary)
    val timeZone get() = appConfig?.timezone ?: "UTC"

    // The same values under the call forms the subclasses use.
    fun appConfig() = appConfig
    fun getAppConfig() = appConfig
    fun getAccentColor() = accentColor
    fun getPrimaryColor() = primaryColor

    /**
     * The default launches an empty job in lifecycleScope; overrides return their own load job.
     */
    open fun loadData(): Job {
        // Nothing to load by default
        return lifecycleScope.launch {

        }
    }

    /**
     * If dismiss throws, the error is dropped and the reference is kept, because the reset comes
     * after the call inside the try.
     */
    fun dismissProgressDialog() {
        try {
            progressDialog?.dismiss()
            progressDialog = null
        } catch (e: Exception) {
        }
    }

    /**
     * Cancels the previous job before starting a new one. Cancellation is cooperative, so the old
     * job may keep running until its next suspension point.
     */
    fun reloadData() {
        val nvst = System.nanoTime()
        dataJob?.cancel()
        dataJob = loadData()
        val nvend = System.nanoTime()
        val dnv = nvend - nvst
        val message = "GET DATA ${this.javaClass.simpleName} ${dnv / 1000000}ms ${dnv}ns"
    }

    /**
     * Replaces the content of R.id.container and tags the fragment with its class's simple name;
     * right wins when both flags are set. If the transaction throws, one pop is queued for each
     * back-stack entry.
     */
    fun showFragment(fragment: Fragment?, left: Boolean = false, right: Boolean = false) {
        fragment?.let {
            val manager = supportFragmentManager
            try {
                val transaction = manager.beginTransaction()
                when {
                    right -> {
                        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left)
                    }
                    left -> {
                        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                    }
                }
                transaction.replace(R.id.container, fragment, it.javaClass.simpleName).commit()
            } catch (e: Exception) {
                e.printStackTrace()
                for (i in 0 until manager.backStackEntryCount) {
                    manager.popBackStack()
                }
            }
        }
    }

    fun showFragmentWithDefaults(fragment: Fragment?) = showFragment(fragment)

    fun openZoom(meetingId: String, password: String, userName: String?) {
        val uri = if (userName != null)
            Uri.parse("zoomus://zoom.us/join?confno=$meetingId&pwd=${Uri.encode(password)}&uname=${Uri.encode(userName)}")
        else
            Uri.parse("zoomus://zoom.us/join?confno=$meetingId&pwd=${Uri.encode(password)}")
        val launchZoomIntent = Intent(Intent.ACTION_VIEW, uri)
        if (launchZoomIntent.resolveActivity(packageManager) != null)
            startActivity(launchZoomIntent)
        else
            AppUtils.showDialog(this, null, getString(R.string.zoom_required),
                    getString(R.string.cancel), getString(R.string.common_google_play_services_install_button),
                    null, { AppUtils.openPlayStore(this, "us.zoom.videomeetings") })
    }

    /**
     * A missing "status" extra counts as online, because its default is true.
     */
    val connectionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            offline = !intent.getBooleanExtra("status", true)
            updateFloatingWidget()
        }
    }

    fun updateFloatingWidget() {
        // While the remote flag connection_info is off, the overlay is neither added nor removed.
        if (!FirebaseRemoteConfig.getInstance().getBoolean("connection_info"))
            return
        if (offline) {
            // First offline event: schedule the connection job and attach an unfocusable,
            // untouchable view at the top-left whose alpha fades from 1 to 0 over 1000 ms and
            // back, forever. Later offline events find it set and do nothing.
            if (floatingWidget == null) {
                MKApp.instance!!.scheduleConnectionJob(10)
                floatingWidget = LayoutInflater.from(this).inflate(R.layout.layout_floating_widget, null)
                val layoutParams: WindowManager.LayoutParams = WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        0,
                        0,
                        WindowManager.LayoutParams.TYPE_APPLICATION,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT)
                layoutParams.gravity = Gravity.START or Gravity.TOP
                windowManager.addView(floatingWidget, layoutParams)
                ObjectAnimator.ofFloat(floatingWidget, "alpha", 1f, 0f).apply {
                    duration = 1000
                    repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.REVERSE
                }.start()
            }
        } else {
            if (floatingWidget != null)
                windowManager.removeView(floatingWidget)
            floatingWidget = null
        }
    }

    fun showProgress(titleId: Int) {
        val title = getString(titleId)
        showProgressMessage(title)
    }

    fun showProgress(message: String) = showProgressMessage(message)

    fun showProgressDialog(message: String) = showProgressMessage(message)

    fun hideProgress() = dismissProgressDialog()

    /**
     * The forced update check (UpdateCheckJob), run each time an activity resumes.
     */
    suspend fun checkForUpdates(activity: Activity) = UpdateCheckJob(this, activity)()

    /**
     * At most one dialog is tracked, because any current one is closed first; failures while
     * showing are dropped.
     */
    fun showProgressMessage(message: String) {
        dismissProgressDialog()
        try {
            progressDialog = LoadingDialog.newInstance(message)
            progressDialog!!.isCancelable = false
            progressDialog!!.show(supportFragmentManager, "Dialog")
        } catch (e: Exception) {
        }
    }

    /**
     * Colors apply only when the config is non-null. The receiver registered here must stay paired
     * with the unregister in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LocaleUtils.applyLocale(this)
        super.onCreate(savedInstanceState)
        appConfig?.let { config ->
            window.statusBarColor = config.primaryDarkColor
            supportActionBar?.run { setBackgroundDrawable(ColorDrawable(config.primaryColor)) }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, IntentFilter("EVENT_CONNECTION"))
    }

    /**
     * Fragments are removed with commitAllowingStateLoss because state may already be saved at
     * this point.
     */
    override fun onDestroy() {
        super.onDestroy()
        val ft = supportFragmentManager.beginTransaction()
        for (f in supportFragmentManager.fragments) {
            ft.remove(f)
        }
        ft.commitAllowingStateLoss()
        dismissProgressDialog()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver)
        val manager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (floatingWidget != null)
            manager.removeView(floatingWidget)
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    /**
     * The offline flag may have changed while another activity was in front.
     */
    override fun onResume() {
        super.onResume()
        resumed = true
        updateFloatingWidget()
    }
}
