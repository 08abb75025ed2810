/*
 * Loads a taken photo for the photo booth screen and reveals the card and buttons that act on it.
 * Inside the IO block the file is decoded through decodeScaledBitmap with 1280 into the fragment's
 * shared photoBitmap field. A non-null result is passed to loadBitmapInto together with the image
 * view and the path. The visibility changes run only after that block returns, back on the calling
 * context, and requireView throws if the fragment has no view by then.
 */
package app.ui.screens

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import app.sync.AppUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.mkonferencja.kikeevents.R

internal class SavePhotoCoroutine(
    val fragment: PhotoBoothFragment,
    val filePath: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val photoBoothFragment: PhotoBoothFragment = this.fragment
        val string = this.filePath
        // Decode the photo in the background and put the watermark on it
        withContext(Dispatchers.IO) {
            photoBoothFragment.photoBitmap = AppUtils.decodeScaledBitmap(string, 1280)
            val bitmap = photoBoothFragment.photoBitmap
            // When decoding yields null nothing is loaded, yet the card and buttons below are
            // still made visible.
            if (bitmap != null) {
                PhotoBoothFragment.loadBitmapInto(
                    photoBoothFragment,
                    bitmap,
                    photoBoothFragment.view?.findViewById<ImageView>(R.id.imageView),
                    string,
                )
            }
        }
        val mCardPhoto: FrameLayout = photoBoothFragment.requireView().findViewById<MaterialCardView>(R.id.cardPhoto)
        mCardPhoto.setVisibility(View.VISIBLE)
        val mButtonSave: Button = photoBoothFragment.requireView().findViewById<MaterialButton>(R.id.buttonSave)
        mButtonSave.setVisibility(View.VISIBLE)
        val mButtonShare: Button = photoBoothFragment.requireView().findViewById<MaterialButton>(R.id.buttonShare)
        mButtonShare.setVisibility(View.VISIBLE)
    }
}
