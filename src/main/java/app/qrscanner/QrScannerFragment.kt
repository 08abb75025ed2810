/*
 * Shows a camera preview that scans codes and reports the first code found, ignoring later ones
 * until the next resume. onViewCreated builds the camera source and overlay, wires the result
 * listener and asks for camera permission if it is missing. onResume posts a delayed
 * CameraStarter, and onPause cancels pending posts and detaches the source. A found code vibrates
 * the device, sets scanPaused, then goes to onCodeListener and to a local broadcast.
 */
package app.qrscanner

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.activity.result.contract.ActivityResultContracts
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import pl.mkonferencja.kikeevents.R
import pl.elnobex.base.qr.qrscanner.CameraSourcePreview
import pl.elnobex.base.qr.qrscanner.GraphicOverlay

open class QrScannerFragment : Fragment() {

    /**
     * Created in onViewCreated. CameraStarter clears it when the start fails, and onDestroy stops
     * and clears it.
     */
    var cameraSource: CameraSource? = null
    var cameraPreview: CameraSourcePreview? = null
    var graphicOverlay: GraphicOverlay? = null
    var overlayUpdater: OverlayUpdater? = null

    /**
     * Set when a code is delivered and cleared 300 ms after each onResume. While it is set,
     * results are dropped.
     */
    var scanPaused = false

    /**
     * Bound to the main looper, so posted camera starts and scanPaused resets run on the UI
     * thread.
     */
    var handler = Handler(Looper.getMainLooper())

    var onCodeListener: (String) -> Unit = NoOpCodeHandler

    /**
     * Open so subclasses can change delivery. By default it sends a local "newCode" intent with
     * the code in the "code" extra.
     */
    open fun broadcastCode(code: String) {
        LocalBroadcastManager.getInstance(requireContext())
            .sendBroadcast(Intent("newCode").putExtra("code", code))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_qr_scanner, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the source attached to the preview first, then the fragment's own source. After a
        // successful CameraStarter run, both are the same object.
        cameraPreview?.let { preview ->
            preview.cameraSource?.let {
                it.stopProcessing()
                preview.cameraSource = null
                preview.startRequested = false
            }
        }
        cameraSource?.let {
            // Stops under processingLock, the same lock CameraStarter holds when it stops the
            // source.
            synchronized(it.processingLock) {
                it.stopProcessing()
            }
        }
        cameraSource = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Calls the startScanning hook, which does nothing here unless a subclass overrides it.
        startScanning()
    }

    override fun onPause() {
        super.onPause()
        // Passing null removes every pending post, so a CameraStarter or scanPaused reset queued
        // in onResume cannot run after the pause.
        handler.removeCallbacksAndMessages(null)
        cameraPreview?.let { preview ->
            preview.cameraSource?.let {
                it.stopProcessing()
                preview.cameraSource = null
                preview.startRequested = false
            }
        }
    }

    override fun onResume() {
        super.onResume()

        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Posts the camera start 400 ms after resume, 100 ms after scanning is re-enabled at
            // 300 ms. Without permission, only the reset is posted.
            handler.postDelayed(CameraStarter(this), 400L)
        }
        handler.postDelayed({ scanPaused = false }, 300L)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cameraPreview = view.findViewById(R.id.cameraPreview)

        view.findViewById<GraphicOverlay>(R.id.graphicOverlay).run {
            cameraSource = CameraSource(this)
            overlayUpdater = OverlayUpdater(this)
            graphicOverlay = this

            // Elvis binds tighter than ==, so the refresh graphic is added only when graphics is
            // null or empty.
            if (graphics?.size ?: 0 == 0) {
                graphicOverlay?.run {
                    // With a settled layout the graphic is added now. Otherwise it waits for the
                    // next layout pass.
                    if (isLaidOut && !isLayoutRequested) {
                        add(OverlayRefresh(this, overlayUpdater!!))
                        postInvalidate()
                    } else addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            view: View, left: Int, top: Int, right: Int, bottom: Int,
                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                        ) {
                            // Removes itself first, so the graphic is added on one layout change
                            // and not on every later one.
                            view.removeOnLayoutChangeListener(this)

                            graphicOverlay?.run {
                                add(OverlayRefresh(this, overlayUpdater!!))
                                postInvalidate()
                            }
                        }
                    })
                }
            }
        }

        cameraSource?.resultListener = {
            if (!scanPaused) {
                val vibrator =
                    activity?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                if (Build.VERSION.SDK_INT >= 26) {
                    vibrator?.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
                } else vibrator?.vibrate(100)

                scanPaused = true
                onCodeListener(it)
                broadcastCode(it)
            }
        }

        // Registered during onViewCreated, before the fragment starts. On grant, the subclass hook
        // runs before the delayed camera start is posted.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The camera start is attempted only when the user grants the permission
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                if (granted) {
                    onPermissionGranted()
                    handler.postDelayed(CameraStarter(this), 400L)
                }
            }.launch(Manifest.permission.CAMERA)
        }
    }

    // Hook for subclasses, called when the view is destroyed
    open fun startScanning() {}

    // Hook for subclasses, called when the camera permission request is granted
    open fun onPermissionGranted() {}

    object NoOpCodeHandler : (String) -> Unit {
        override operator fun invoke(code: String) {}
    }
}
