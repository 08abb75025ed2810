/*
 * Applies a product bid response to the detail screen. On success, the bid price becomes the
 * product's current bid and own bid value, the product is marked as bid on, and the price view is
 * refreshed. On failure, a message picked from the response is shown. Both paths end by dismissing
 * the progress dialog.
 */
package app.ui.callbacks

import app.auth.ResponseListener
import app.sync.ApiClient
import common.utils.AppUtils
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.ProductDetailActivity

class ProductBidCallback(private val activity: ProductDetailActivity, private val price: Double) : ResponseListener<JSONObject> {
    override fun onSuccess(data: JSONObject?) {
        val jsonData = data as JSONObject?
        val product = activity.product!!
        product.auctionCurrentBid = price
        product.bid = 1
        product.bidValue = price
        activity.updatePriceView(true)
        activity.dismissProgressDialog()
    }

    override fun onError(error: ApiClient.ApiResponse) {
        // Each code is searched for in the whole JSON text in turn, so the first match wins: a
        // body containing both 1049 and 1052 shows the wrong-price message. With no JSON body, the
        // connection error is shown.
        val message = error.json?.let { json ->
            when {
                json.toString().contains("1050") -> activity.getString(R.string.error_auction_finished)
                json.toString().contains("1051") -> activity.getString(R.string.error_auction_finished)
                json.toString().contains("1052") -> activity.getString(R.string.error_auction_wrong_price)
                json.toString().contains("1053") -> activity.getString(R.string.error_auction_wrong_price)
                json.toString().contains("1054") -> activity.getString(R.string.error_auction_wrong_price)
                json.toString().contains("1049") -> activity.getString(R.string.error_auction_not_started_yet)
                else -> activity.getString(R.string.error)
            }
        } ?: activity.getString(R.string.error_connection)
        AppUtils.showErrorMessage(
            activity,
            message
        )
        activity.dismissProgressDialog()
    }
}
