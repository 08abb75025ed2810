/*
 * Turns a numeric action code into one of three clicks on AdminGalleryActivity: 0 asks to confirm
 * sending the current photo, 1 opens a multi-select image picker and 2 opens the PhotoPicker
 * options dialog. host is typed as Any, but each handler casts it to AdminGalleryActivity, so any
 * other host throws ClassCastException on click.
 */
package pl.elnobex.mkonferencja.admin

import android.content.Intent
import android.view.View
import app.admin.GallerySendAction
import app.util.AppUtils
import pl.mkonferencja.kikeevents.R

class GalleryButtonListener(
        private val action: Int,
        private val host: Any
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (action) {
            0 -> sendPhotos()
            1 -> pickFromGallery()
            2 -> captureFromCamera()
            else -> throw NullPointerException()
        }
    }

    private fun captureFromCamera() {
        (host as AdminGalleryActivity).cameraHelper.showOptionsDialog()
    }

    private fun sendPhotos() {
        val activity = (host as AdminGalleryActivity)
        // On yes, the dialog runs GallerySendAction for the activity, and no has no action
        // attached.
        AppUtils.showDialog(
            activity,
            null,
            activity.getString(R.string.admin_send_photo),
            activity.getString(R.string.no),
            activity.getString(R.string.yes),
            null,
            GallerySendAction(activity),
                null,
                null,
                null, false)
    }

    private fun pickFromGallery() {
        (host as AdminGalleryActivity).run {
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            // Replaces the ACTION_PICK given to the constructor, so the launched intent is
            // ACTION_GET_CONTENT with multiple selection allowed.
            intent.action = Intent.ACTION_GET_CONTENT
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*"))
            // The result returns to the launcher registered in onCreate, and if pickerLauncher is
            // still null the click does nothing.
            pickerLauncher?.launch(intent, null)
        }
    }
}
