/*
 * Needs a coroutine to run, because `invoke` is a suspend operator. The work on the bitmap runs
 * inside `withContext(Dispatchers.IO)`. The view update, the `avatarChanged` flag and
 * `updateSaveButton` run only after that block returns, on the caller's dispatcher.
 */
package app.ui.callbacks

import android.graphics.Bitmap
import com.google.android.material.imageview.ShapeableImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.sync.AppUtils
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.UserActivity

/**
 * Crops the picture at [avatarPath] to a centred square off the main thread, saves it back
 * to the same path and then shows it as the user's avatar.
 */
class AvatarSaveTask(
    private val activity: UserActivity,
    private val avatarPath: String
) {
    suspend operator fun invoke() {
        // Records the path on the activity before any decoding starts.
        activity.avatarFilePath = avatarPath
        var newBitmap: Bitmap? = null
        // `newBitmap` is written inside this block and read after it. `withContext` suspends until
        // the block has finished, so the read sees the cropped result.
        withContext(Dispatchers.IO) {
            val original = AppUtils.decodeRotatedBitmap(avatarPath, 600)
            if (original != null) {
                // A landscape or square image is cropped to a height-sized square centred
                // horizontally. For 800×600, x = 400 − 300 = 100, giving a 600×600 square at (100,
                // 0). Integer division can shift an odd margin by one pixel.
                newBitmap = if (original.width >= original.height) {
                    Bitmap.createBitmap(
                        original,
                        original.width / 2 - original.height / 2,
                        0,
                        original.height, original.height
                    )
                } else {
                    // A portrait image is cropped to a width-sized square centred vertically. For
                    // 600×800, y = 400 − 300 = 100.
                    Bitmap.createBitmap(
                        original,
                        0,
                        original.height / 2 - original.width / 2,
                        original.width, original.width
                    )
                }
                // Overwrites the file at `avatarPath` with the cropped JPEG.
                AppUtils.saveJpeg(newBitmap!!, avatarPath)
            }
        }
        activity.findViewById<ShapeableImageView>(R.id.imageViewUserAvatar)?.setImageBitmap(newBitmap)
        activity.avatarChanged = true
        activity.updateSaveButton()
    }
}
