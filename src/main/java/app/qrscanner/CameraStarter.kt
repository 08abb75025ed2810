/*
 * The fragment posts this with a delay. It gives the fragment's camera source to the preview and
 * requests a start, and nothing happens when the source or the preview is null. On IOException the
 * source is stopped under its processing lock and dropped from the fragment.
 */
package app.qrscanner

import java.io.IOException

class CameraStarter(val fragment: QrScannerFragment) : Runnable {
    override fun run() {
        try {
            val cameraSource = fragment.cameraSource
            if (cameraSource != null) {
                try {
                    fragment.cameraPreview?.let { preview ->
                        preview.cameraSource = cameraSource
                        preview.startRequested = true
                        preview.startIfReady()
                    }
                } catch (e: IOException) {
                    synchronized(cameraSource.processingLock) {
                        cameraSource.stopProcessing()
                    }
                    fragment.cameraSource = null
                }
            }

        } catch (e: Exception) {
            // A failed camera start is ignored
        }
    }
}
