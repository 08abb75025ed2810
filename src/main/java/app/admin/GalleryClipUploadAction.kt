/*
 * Uploads each image picked in a ClipData as its own photo request, with empty title and link,
 * into the album held by photoAdapter (-1 when none). Each URI is decoded to a bitmap and written
 * to a temp file before sending.
 */
package app.admin

import android.content.ClipData
import app.sync.AdminRequests
import app.sync.AppUtils
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.admin.AdminGalleryActivity

class GalleryClipUploadAction(val activity: AdminGalleryActivity, val clipData: ClipData?) : Function0<Unit> {
    
    override fun invoke() {
        clipData?.apply {
            if (itemCount > 0) {
                activity.showProgress(activity.getString(R.string.sending))
                // GalleryUploadCallback decrements this once per reply, so with 3 items the form
                // is reset only after the third reply arrives.
                activity.pendingCount = itemCount
            }
            for (i in 0 until itemCount) {
                val item = getItemAt(i).uri
                val fileToUpload = AppUtils.createTempFile(this@GalleryClipUploadAction.activity, "image" + i + "jpeg")
                val bitmap = AppUtils.uriToBitmap(this@GalleryClipUploadAction.activity, item)
                if (bitmap != null && fileToUpload != null) {
                    AppUtils.saveBitmap(bitmap, fileToUpload)
                }
                val requests = AdminRequests(this@GalleryClipUploadAction.activity)
                requests.uploadPhoto(this@GalleryClipUploadAction.activity.galleryType, fileToUpload, "", "", this@GalleryClipUploadAction.activity.photoAdapter?.id
                        ?: -1, GalleryUploadCallback(this@GalleryClipUploadAction.activity))
            }
        }
    }
}
