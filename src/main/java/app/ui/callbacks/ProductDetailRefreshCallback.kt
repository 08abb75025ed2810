/*
 * Handles the reply to a product refresh: success reloads the product from the registrar, redraws
 * the price and shows the current bid; failure only closes the progress dialog.
 */
package app.ui.callbacks

import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.ProductDetailActivity
import app.auth.ResponseListener
import app.sync.ApiClient
import app.util.AppUtils

class ProductDetailRefreshCallback(private val activity: ProductDetailActivity) : ResponseListener<JSONObject> {
    override fun onSuccess(response: JSONObject?) {
        // Throws if there is no registrar or it returns no product for this id.
        activity.product = activity.registrar?.getProduct(activity.product!!.id)!!
        activity.updatePriceView(true)
        val msg = activity.getString(R.string.actual_price, activity.product!!.auctionCurrentBid, activity.product!!.currency)
        AppUtils.showSuccess(activity, msg)
        activity.dismissProgressDialog()
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgressDialog()
    }
}
