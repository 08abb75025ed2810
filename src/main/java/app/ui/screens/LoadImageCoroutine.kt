/*
 * Puts an image inserted through the keyboard's content API into ChatFragment's attachment
 * preview. loadImage decodes the content URI and saves a PNG copy on the IO dispatcher, storing
 * the copy's path in fragment.attachmentPath, then sets the bitmap on the preview after returning
 * to the caller's context.
 */
package app.ui.screens

import android.view.View
import android.graphics.Bitmap
import android.os.Build
import android.widget.ImageView
import androidx.core.view.inputmethod.InputContentInfoCompat
import app.sync.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.mkonferencja.kikeevents.R

class LoadImageCoroutine(
    private val fragment: ChatFragment,
    private val imageSource: InputContentInfoCompat
) {
    suspend fun loadImage() {
        var bitmap: Bitmap? = null
        // Decodes the attachment and keeps a PNG copy of it off the main thread
        withContext(Dispatchers.IO) {
            // Below API 25 nothing is decoded or saved, and the preview is set to a null bitmap.
            if (Build.VERSION.SDK_INT >= 25) {
                bitmap = AppUtils.uriToBitmap(fragment.activity, imageSource.contentUri)
                var tempFile = AppUtils.createTempFile(fragment.activity, "chat_temp.png")
                fragment.attachmentPath = tempFile.path
                AppUtils.savePng(bitmap, fragment.attachmentPath)
            }
        }
        (fragment.view?.findViewById<View>(R.id.imageViewChatAttachment) as ImageView?)?.setImageBitmap(bitmap)
    }
}
