/*
 * Refreshes the payment screen and dismisses its progress dialog once a payment request finishes.
 */
package app.ui.callbacks

import app.auth.ResponseListener
import app.sync.ApiClient
import org.json.JSONObject
import pl.elnobex.mkonferencja.activities.PaymentActivity

class PaymentCallback2(private val activity: PaymentActivity) : ResponseListener<JSONObject> {
    override fun onSuccess(response: JSONObject?) {
        response as JSONObject?
        PaymentActivity.refreshPaymentView(activity)
        activity.dismissProgressDialog()
    }

    /**
     * Failure takes the same path as success, so the view is refreshed and the dialog closed
     * either way.
     */
    override fun onError(error: ApiClient.ApiResponse) {
        PaymentActivity.refreshPaymentView(activity)
        activity.dismissProgressDialog()
    }
}
