/*
 * Listens to the fallback transcode pass: it forwards progress, and after success or failure it
 * extracts the thumbnail and sends onComplete. On failure it first copies the source bytes
 * unchanged into videoFile, so the caller still gets a video. A cancel sends only onComplete.
 */
package app.photo

import android.net.Uri
import com.otaliastudios.transcoder.TranscoderListener
import java.io.File
import java.io.FileOutputStream

internal class VideoTranscodeCallback(private val photoPicker: PhotoPicker, private val videoFile: File, private val imageFile: File?, private val uri: Uri?) : TranscoderListener {
    override fun onTranscodeProgress(progress: Double) {
        photoPicker.callback?.onProgress(progress)
    }

    override fun onTranscodeCompleted(code: Int) {
        photoPicker.extractVideoThumbnail(videoFile, imageFile)
        photoPicker.callback?.onComplete()
    }

    override fun onTranscodeCanceled() {
        photoPicker.callback?.onComplete()
    }

    override fun onTranscodeFailed(exception: Throwable) {
        exception.printStackTrace()
        val context = photoPicker.context!!
        if (videoFile != null && uri != null) {
            // Keep the original video when it cannot be transcoded
            try {
                // use closes both streams even if copying throws; a null input stream leaves
                // videoFile empty after FileOutputStream truncates it.
                val input = context.contentResolver.openInputStream(uri)
                val output = FileOutputStream(videoFile)
                input.use {
                    output.use {
                        if (input != null) {
                            input.copyTo(output)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        photoPicker.extractVideoThumbnail(videoFile, imageFile)
        photoPicker.callback?.onComplete()
    }
}
