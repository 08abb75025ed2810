package app.ui.callbacks

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import pl.elnobex.mkonferencja.activities.WallMessageActivity

/**
 * Receives the bitmap that Glide loads for a wall message photo, keeps it on the activity and asks
 * the user where to save it as a JPEG document. The launcher's result handling is left to the
 * activity, which writes the kept bitmap. The progress dialog is dismissed on both a loaded and a
 * failed image.
 */
class WallImageTarget(private val activity: WallMessageActivity) : CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        activity.bitmap = resource

        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/jpeg"
        var photoUrl = activity.wallMessage!!.photo
        // suggest only the file name part of the URL as the document title
        val idx = photoUrl.lastIndexOf("/")
        // For "photos/img.jpg", idx is 6, so the title becomes "img.jpg". A slash at index 0 or no
        // slash keeps the whole string.
        if (idx > 0) {
            photoUrl = photoUrl.substring(idx + 1)
        }
        intent.putExtra(Intent.EXTRA_TITLE, photoUrl)
        activity.saveImageLauncher?.launch(intent)
        activity.dismissProgressDialog()
    }

    override fun onLoadCleared(placeholder: Drawable?) {}
    override fun onLoadFailed(errorDrawable: Drawable?) {
        activity.dismissProgressDialog()
    }

}
