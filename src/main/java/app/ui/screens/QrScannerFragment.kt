/*
 * Handles codes read by the base scanner fragment by routing each to a survey, a web page or a
 * server call. Survey codes first look up the local store and only fetch from the server when no
 * survey matches the tag. `scheduleHideDelay` clears `scanPaused` no sooner than 1.5 s after a
 * scan began, so feedback stays visible before the next scan. A snackbar asks for camera
 * permission on view creation and on resume, and `onDestroy` cancels any pending call and
 * dismisses the snackbar.
 */
package app.ui.screens

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import app.auth.UserService
import app.qrscanner.QrScannerFragment as BaseScannerFragment
import app.model.Tournament
import app.sync.ApiClient2
import app.sync.AppConfig
import app.sync.SurveyApi
import app.util.hasPermission
import app.util.openInAppWeb
import app.util.openWeb
import app.util.showMessage
import com.google.android.material.snackbar.Snackbar
import kotlin.jvm.internal.Ref
import okhttp3.Call
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.SurveyActivity

class QrScannerFragment : BaseScannerFragment() {
    /**
     * Main-thread handler used only for the delayed clearing of `scanPaused`.
     */
    private val handler2 = Handler(Looper.getMainLooper())
    private var viewsCache: HashMap<Int, View?>? = null

    override fun startScanning() {
        if (viewsCache != null) {
            viewsCache!!.clear()
        }
    }

    /**
     * Memoized view lookup. It returns null while there is no view, and a stored null is searched
     * for again.
     */
    fun findCachedView(id: Int): View? {
        if (viewsCache == null) {
            viewsCache = HashMap()
        }
        var view = viewsCache!![id]
        if (view == null) {
            val rootView = this.view ?: return null
            view = rootView.findViewById<View>(id)
            viewsCache!![id] = view
        }

        return view
    }

    /**
     * Branches are checked in order and use `contains`, so a code holding several markers takes
     * the first matching branch. Only the `http` test requires a prefix.
     */
    override fun broadcastCode(code: String) {
        if (code.contains("open_12")) {
            // skips the prefix and one separator character
            val tag = code.substring(minOf(code.indexOf("open_12") + 7 + 1, code.length))
            // The start time is passed to the callback so its feedback can be timed from the
            // moment of the scan.
            val startTime = System.currentTimeMillis()

            val dataStorage = MKApp.instance!!.dataStorage
            // The lookup result is held in an `ObjectRef` so `ItemLoadCallback` gets the same
            // holder the local lookup filled.
            val surveyRef = Ref.ObjectRef<Tournament?>()
            val surveyMap = dataStorage.getSurveyByTag(tag)
            surveyRef.element = surveyMap
            // A locally stored survey opens at once and clears `scanPaused` without waiting for
            // the feedback delay.
            if (surveyMap != null) {
                openSurvey(surveyMap.id)
                scanPaused = false
            } else {
                pendingRequest = SurveyApi(activity).fetchSurveys(ItemLoadCallback(this, surveyRef, dataStorage, tag, startTime))
            }
        } else if (code.contains("open_inappweb_")) {
            val settings = getSettings()
            // `replace` removes every occurrence of the marker, not just a leading one. The
            // primary color falls back to black when no config is loaded.
            openInAppWeb(this, settings?.primaryColor ?: Color.BLACK, code.replace("open_inappweb_", ""))
        } else if (code.contains("open_web_")) {
            openWeb(this, code.replace("open_web_", ""))
        } else if (code.startsWith("http")) {
            val settings = getSettings()
            openInAppWeb(this, settings?.primaryColor ?: Color.BLACK, code)
        } else if (!UserService(activity).isLoggedIn) {
            scheduleHideDelay(System.currentTimeMillis())
            showMessage(this, getString(R.string.alert_chat_must_be_login))
        } else {
            val startTime = System.currentTimeMillis()
            ApiClient2(requireActivity()).sendQrCode(code, QrCodeCallback(this, startTime))
        }
    }

    fun getSettings(): AppConfig? {
        return MKApp.instance!!.appConfig
    }

    /**
     * Removing earlier callbacks means only the latest scheduled reset of `scanPaused` runs.
     */
    internal fun scheduleHideDelay(startTime: Long) {
        handler2.removeCallbacksAndMessages(null)
        // For example, 400 ms since the scan gives a 1100 ms delay, while 2000 ms gives a negative
        // value that is clamped to 0.
        val elapsed = System.currentTimeMillis() - startTime
        var delayTime = MIN_FEEDBACK_TIME - elapsed
        if (delayTime < 0) delayTime = 0
        handler2.postDelayed({ scanPaused = false }, delayTime)
    }

    /**
     * The event is logged even when no activity is attached and the survey screen is not opened.
     */
    internal fun openSurvey(surveyId: Int) {
        MKApp.instance!!.logManager.logEvent(12, 3, 2, surveyId)

        activity?.let {
            val intent = Intent(it, SurveyActivity::class.java)
            intent.putExtra("surveyId", surveyId)
            startActivity(intent, null)
            // The transition override is applied right after `startActivity` so it affects this
            // launch.
            it.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
        }
    }

    internal var pendingRequest: Call? = null
    private var snackbar: Snackbar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(
            R.layout.fragment_qr_scanner,
            container,
            false
        )
    }

    override fun onResume() {
        super.onResume()

        // Checking again on resume lets the prompt appear after the user returns from settings
        // without granting the camera.
        requestCameraPermission()
    }

    // shows a snackbar leading to the app settings when the camera permission is missing
    private fun requestCameraPermission() {
        // The `snackbar == null` guard keeps the calls from `onViewCreated` and `onResume` from
        // stacking two prompts.
        if (snackbar == null && activity != null && !hasPermission(requireActivity(), Manifest.permission.CAMERA)) {
            val activity = requireActivity()
            // On API 23 and above, when the system says a rationale should be shown, no snackbar
            // is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                return
            } else {
                val message = getString(R.string.alert_camera_permission_required)
                val action = getString(R.string.show)
                snackbar = view?.let {
                    Snackbar.make(it, message, Snackbar.LENGTH_SHORT)
                            .apply {
                                setTextColor(Color.WHITE)
                                setAction(action) {
                                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + requireContext().packageName)), null)
                                    // Resetting the field lets the prompt be built again on a
                                    // later resume if the permission is still missing.
                                    snackbar = null
                                }
                                duration = Snackbar.LENGTH_INDEFINITE
                                setBackgroundTint(ContextCompat.getColor(requireActivity(), R.color.red))
                                show()
                            }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requestCameraPermission()
    }

    override fun onPermissionGranted() {
        snackbar?.dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        startScanning()
        if (viewsCache != null) {
            viewsCache!!.clear()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the pending call when the fragment is destroyed, and dropping it, keeps its
        // callback from running against this fragment.
        pendingRequest?.cancel()
        pendingRequest = null
        snackbar?.dismiss()
    }

    companion object {
        private const val MIN_FEEDBACK_TIME: Long = 1500
    }
}
