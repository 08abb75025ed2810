/*
 * Relays each camera preview frame and its camera to the supplied function.
 */
package app.qrscanner

import android.hardware.Camera

internal class PreviewFrameForwarder(private val callback: (ByteArray, Camera) -> Unit) : Camera.PreviewCallback {
    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        callback(data, camera)
    }
}
