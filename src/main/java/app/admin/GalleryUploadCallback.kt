/*
 * Counts down the activity's pendingCount as replies to a multi-photo upload arrive, success and
 * failure alike, and acts only on the reply that brings it to zero.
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

class GalleryUploadCallback(val activity: AdminGalleryActivity) : ResponseListener<JSONObject?> {
    
    override fun onSuccess(result: JSONObject?) {
        activity.pendingCount--
        if (activity.pendingCount == 0) {
            activity.setResult(Activity.RESULT_OK)
            activity.findViewById<TextInputEditText>(R.id.editTextGalleryTitle)?.setText("")
            activity.findViewById<TextInputEditText>(R.id.editTextGalleryLink)?.setText("")
            activity.findViewById<ImageView>(R.id.imageViewLogoSmall)?.setImageResource(R.drawable.ic_camera_alt_black_24dp)
            activity.hideProgress()
            AppUtils.showInfo(activity, activity.getString(R.string.alert_photo_sent))
        }
    }
    
    override fun onError(error: ApiClient.ApiResponse) {
        activity.pendingCount--
        if (activity.pendingCount == 0) {
            activity.hideProgress()
            // A reply without JSON is reported as a connection failure, one with JSON as a generic
            // error.
            if (error.json == null) AppUtils.showError(activity, activity.getString(R.string.error_connection)) else AppUtils.showError(activity, activity.getString(R.string.error))
        }
    }
}
