/*
 * Runnable delivering one decoded value to the processor owner's result listener.
 */
package app.qrscanner

internal class ResultNotifier(private val processor: CameraSource.FrameProcessor, private val value: String):Runnable{
    override fun run() {
        processor.owner.resultListener(value)
    }
}
