/*
 * Shows the result of sending a business card from the speaker screen and dismisses the progress
 * dialog in both outcomes.
 */
package app.ui.callbacks

import app.auth.ResponseListener
import app.sync.ApiClient
import app.util.AppUtils
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.SpeakerActivity

class BusinessCardCallback(private val activity: SpeakerActivity) : ResponseListener<JSONObject> {
    override fun onSuccess(response: JSONObject?) {
        val alert = activity.getString(R.string.alert_business_card_send)
        AppUtils.showMessage(activity, alert)
        activity.dismissProgressDialog()
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgressDialog()

        // Any error JSON whose text contains "1022" selects the already-sent message. A null body
        // or any other content falls back to the connection error.
        if (error.json?.toString()?.contains("1022") == true) {
            val alert = activity.getString(R.string.alert_business_card_already_send)
            AppUtils.showError(activity, alert)

        } else {
            val alert = activity.getString(R.string.error_connection)
            AppUtils.showError(activity, alert)
        }
    }


}
