/*
 * Puts a full-size SurfaceView under the layout's own children and starts cameraSource on it once
 * two things are both true: startRequested is set and the surface exists. The surface callback
 * tries the start when the surface appears, so a caller that sets the flag after that has to call
 * startIfReady itself.
 */
package pl.elnobex.base.qr.qrscanner

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import app.qrscanner.CameraSource
import java.io.IOException

/**
 * Holds the surface the camera preview is shown on (under any overlay children of the layout).
 * The camera starts once a start was requested and the surface exists.
 */
class CameraSourcePreview(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val surfaceView = SurfaceView(context)
    private var surfaceAvailable = false
    var cameraSource: CameraSource? = null
    var startRequested = false

    init {
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                surfaceAvailable = true
                try {
                    startIfReady()
                } catch (e: IOException) {
                    android.util.Log.e("CameraSourcePreview", "Could not start camera source.", e)
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                surfaceAvailable = false
            }
        })
        // Index 0 keeps the surface first, so children added later from the layout draw over the
        // preview.
        addView(surfaceView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    @Throws(IOException::class)
    fun startIfReady() {
        // Without a source nothing happens and a pending request stays set.
        val source = cameraSource ?: return
        if (startRequested && surfaceAvailable) {
            source.start(surfaceView.holder)
            // Clearing the flag makes each request start the source once; re-creating the surface
            // does not restart it unless startRequested is set again.
            startRequested = false
        }
    }
}
