/*
 * Handles the reply to a single-photo upload from GallerySendAction, with no counting. Success
 * marks the activity RESULT_OK, clears the title and link fields, restores the camera placeholder
 * image and shows a sent notice. Failure hides progress and shows a connection error when the
 * reply has no JSON, otherwise a generic one.
 */
package app.admin

import android.app.Activity
import android.widget.ImageView
import app.auth.ResponseListener
import app.sync.ApiClient
import com.google.android.material.textfield.TextInputEditText
import common.util.AppUtils
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.admin.AdminGalleryActivity

class GalleryUploadDoneCallback(val activity: AdminGalleryActivity) : ResponseListener<JSONObject?> {
    
    override fun onSuccess(result: JSONObject?) {
        activity.apply {
            setResult(Activity.RESULT_OK)
            findViewById<TextInputEditText>(R.id.editTextGalleryTitle)?.setText("")
            findViewById<TextInputEditText>(R.id.editTextGalleryLink)?.setText("")
            findViewById<ImageView>(R.id.imageViewLogoSmall)?.setImageResource(R.drawable.ic_camera_alt_black_24dp)
            hideProgress()
            AppUtils.showInfo(this, getString(R.string.alert_photo_sent))
        }
    }
    
    override fun onError(error: ApiClient.ApiResponse) {
        activity.apply {
            hideProgress()
            if (error.json == null) AppUtils.showError(this, getString(R.string.error_connection)) else AppUtils.showError(this, getString(R.string.error))
        }
    }
}
