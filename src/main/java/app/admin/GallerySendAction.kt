/*
 * Uploads the single photo at the activity's photoPath with the title and link typed in the form,
 * into the album chosen in photoAdapter or -1. The !! calls throw if photoPath is unset or either
 * text field is absent.
 */
package app.admin

import app.sync.AdminRequests
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.admin.AdminGalleryActivity

class GallerySendAction(val activity: AdminGalleryActivity) : Function0<Unit> {
    
    override fun invoke() {
        val requests = AdminRequests(activity)
        val file = File(activity.photoPath!!)
        val title = activity.findViewById<TextInputEditText>(R.id.editTextGalleryTitle)!!.text.toString()
        val link = activity.findViewById<TextInputEditText>(R.id.editTextGalleryLink)!!.text.toString()
        activity.showProgress(activity.getString(R.string.sending))
        requests.uploadPhoto(activity.galleryType, file, title, link, activity.photoAdapter?.id
                ?: -1, GalleryUploadDoneCallback(activity))
    }
}
