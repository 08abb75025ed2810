/*
 * Loads an image the user inserted through an input method into a wall post. It decodes the
 * content URI on the IO dispatcher and writes a PNG copy to a temp file. The file's path is stored
 * on the fragment. It then shows the bitmap in the attachment image view.
 */
package app.ui.screens

import android.graphics.Bitmap
import android.os.Build
import android.widget.ImageView
import androidx.core.view.inputmethod.InputContentInfoCompat
import app.sync.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.mkonferencja.kikeevents.R

class WallImageLoader(private val fragment: WallFragment, private val imageRef: InputContentInfoCompat) {
  suspend fun loadImage() {
    var bitmap: Bitmap? = null
    withContext(Dispatchers.IO) {
      // Below API 25 nothing is loaded, so the bitmap stays null and the attachment view is
      // cleared.
      if (Build.VERSION.SDK_INT >= 25) {
        bitmap = AppUtils.uriToBitmap(fragment.activity, imageRef.contentUri)
        val temp = AppUtils.createTempFile(fragment.activity, "wall_temp.png")
        fragment.attachmentImagePath = temp.path
        AppUtils.savePng(bitmap, fragment.attachmentImagePath)
      }
    }
    // Runs on the caller's dispatcher after withContext returns, so the caller must be on the main
    // thread.
    val imageViewWallAttachment = fragment.view?.findViewById<ImageView>(R.id.imageViewWallAttachment)
    imageViewWallAttachment?.setImageBitmap(bitmap)
  }
}
