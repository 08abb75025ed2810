package app.photo

import android.net.Uri
import f0.f.b.d
import java.io.File
import java.io.FileOutputStream

/**
 * Completion handler for the fallback transcode. Success, cancel and error each end with
 * onComplete.
 */
internal class VideoTranscodeCallback(private val photoPicker: PhotoPicker, private val videoFile: File, private val imageFile: File?, private val uri: Uri?) : d {
    override fun a(progress: Double) {
        photoPicker.callback?.onProgress(progress)
    }

    override fun d(code: Int) {
        photoPicker.extractVideoThumbnail(videoFile, imageFile)
        photoPicker.callback?.onComplete()
    }

    override fun c() {
        photoPicker.callback?.onComplete()
    }

    override fun b(exception: Throwable) {
        exception.printStackTrace()
        val context = photoPicker.context!!
        if (videoFile != null && uri != null) {
            // Keep the original video when it cannot be transcoded
            val input = context.contentResolver.openInputStream(uri)
            val output = FileOutputStream(videoFile)
            input.use {
                output.use {
                    if (input != null) {
                        input.copyTo(output)
                    }
                }
            }
        }

        photoPicker.extractVideoThumbnail(videoFile, imageFile)
        photoPicker.callback?.onComplete()
    }
}
