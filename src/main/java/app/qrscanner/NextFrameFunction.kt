/*
 * Passes each preview buffer and its camera straight to the frame processor's setNextFrame.
 */
package app.qrscanner

import android.hardware.Camera

internal class NextFrameFunction(private val receiver: CameraSource.FrameProcessor) : (ByteArray, Camera) -> Unit {
    override fun invoke(data: ByteArray, camera: Camera) {
        receiver.setNextFrame(data, camera)
    }
}
