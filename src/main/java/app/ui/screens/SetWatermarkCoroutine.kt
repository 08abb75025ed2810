/*
 * Stamps the photo booth watermark onto a photo and shows the result. It needs the fragment's
 * pendingBitmap. Inside the IO block that bitmap is scaled relative to the photo width, replaced
 * on the fragment by the scaled copy, and overlaid at a configured position. With a valid path the
 * composed bitmap also becomes the fragment's photoBitmap and is saved to that file. The image
 * view is updated after the IO block, on the calling context.
 */
package app.ui.screens

import android.graphics.Bitmap
import android.graphics.Matrix
import android.widget.ImageView
import app.sync.AppConfig
import app.sync.AppUtils
import app.util.isValidPath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SetWatermarkCoroutine(
    val fragment: PhotoBoothFragment,
    val imageBitmap: Bitmap,
    val filePath: String?,
    val imageView: ImageView?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var bitmap: Bitmap? = null
        // Without a pending watermark nothing is composed, saved or shown.
        if (this.fragment.pendingBitmap == null) {
            return
        }
        withContext(Dispatchers.IO) {
            val imageWidth = imageBitmap.width.toDouble()
            val config: AppConfig? = fragment.getAppPrefs()
            val sizePercent = config?.photoBoothWidth ?: 0.0
            // photoBoothWidth is a percentage of the photo width. For example, 20 on a 1280-pixel
            // photo gives 256, and a 512-pixel watermark then scales by 0.5. toInt drops any
            // fractional pixel before the division.
            val watermarkWidth = sizePercent / 100.0 * imageWidth
            val watermark = fragment.pendingBitmap!!
            val matrix = Matrix()
            val scale = watermarkWidth.toInt().toFloat() / watermark.width
            // A missing or zero width leaves the watermark at its own size.
            if (scale > 0) matrix.postScale(scale, scale)
            // The scaled copy replaces pendingBitmap, so a second run on the same fragment scales
            // from the already scaled watermark.
            fragment.pendingBitmap = Bitmap.createBitmap(watermark, 0, 0, watermark.width, watermark.height, matrix, true)
            val width = imageBitmap.width
            val height = imageBitmap.height
            val width1 = fragment.pendingBitmap!!.width
            val height1 = fragment.pendingBitmap!!.height
            // Place the scaled watermark according to the configured position
            bitmap = when (fragment.getAppPrefs()?.photoBoothLayout) {
                0 -> AppUtils.overlayBitmap(imageBitmap, fragment.pendingBitmap, 0, height - height1)
                1 -> AppUtils.overlayBitmap(imageBitmap, fragment.pendingBitmap, width / 2 - width1 / 2, height - height1)
                2 -> AppUtils.overlayBitmap(imageBitmap, fragment.pendingBitmap, width - width1, height - height1)
                3 -> AppUtils.overlayBitmap(imageBitmap, fragment.pendingBitmap, width - width1, height / 2 - height1 / 2)
                4 -> AppUtils.overlayBitmap(imageBitmap, fragment.pendingBitmap, width - width1, 0)
                5 -> AppUtils.overlayBitmap(imageBitmap, fragment.pendingBitmap, width / 2 - width1 / 2, 0)
                6 -> AppUtils.overlayBitmap(imageBitmap, fragment.pendingBitmap, 0, 0)
                7 -> AppUtils.overlayBitmap(imageBitmap, fragment.pendingBitmap, 0, height / 2 - height1 / 2)
                else -> AppUtils.overlayBitmap(imageBitmap, fragment.pendingBitmap, 0, 0)
            }
            // With an invalid path nothing is saved and photoBitmap keeps its earlier value. The
            // composed bitmap still reaches the image view below.
            if (isValidPath(filePath)) {
                fragment.photoBitmap = bitmap
                AppUtils.saveBitmap(fragment.photoBitmap, java.io.File(filePath!!))
            }
        }
        val imageView2 = this.imageView
        if (imageView2 != null) {
            imageView2.setImageBitmap(bitmap)
        }
    }
}
