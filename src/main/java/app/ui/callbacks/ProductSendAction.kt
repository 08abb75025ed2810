/*
 * Sends the activity's current bid for its product while showing a sending indicator.
 * ProductBidCallback receives the reply together with that bid.
 */
package app.ui.callbacks

import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.ProductDetailActivity

class ProductSendAction(private val activity: ProductDetailActivity) : () -> Unit {
    override fun invoke() {
        val bid = activity.currentBid
        activity.showProgress(R.string.sending)
        activity.registrar?.placeBid(activity.product!!.id, bid, ProductBidCallback(activity, bid))
    }
}
