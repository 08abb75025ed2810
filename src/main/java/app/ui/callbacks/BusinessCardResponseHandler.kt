/*
 * Reports the result of saving a business card. Both paths close the progress dialog first, then
 * show either a saved message or an error.
 */
package app.ui.callbacks

import org.json.JSONObject
import app.common.ui.util.AppUtils
import app.sync.ApiClient
import app.auth.ResponseListener
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.BusinessCardActivity

class BusinessCardResponseHandler(private val activity: BusinessCardActivity) : ResponseListener<JSONObject> {
    override fun onSuccess(body: JSONObject) {
        activity.dismissProgressDialog()
        val msg = activity.getString(R.string.alert_business_card_saved)
        AppUtils.showMessage(activity, msg)
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgressDialog()
        // A code of 0 gets the connection error text; every other failure code gets the generic
        // error.
        if (error.code == 0) {
            val msg = activity.getString(R.string.error_connection)
            AppUtils.showError(activity, msg)
        } else {
            val msg = activity.getString(R.string.error)
            AppUtils.showError(activity, msg)
        }
    }
}
