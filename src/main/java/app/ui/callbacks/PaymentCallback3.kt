/*
 * Bid listener that stores the chosen amount on the activity and then asks for confirmation in a
 * yes/no dialog. ProductSendAction receives only the activity, so the amount is stored there
 * before the dialog appears.
 */
package app.ui.callbacks

import app.dialog.BidDialog.ValueListener
import app.ui.AppUtils
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.ProductDetailActivity

class PaymentCallback3(
    private val activity: ProductDetailActivity
) : ValueListener {
    override fun onAmountSelected(amount: Double) {
        activity.currentBid = amount
        // confirm
        AppUtils.showDialog(
            activity,
            null,
            activity.getString(R.string.alert_payment_next),
            activity.getString(R.string.no),
            activity.getString(R.string.yes),
            null,
            ProductSendAction(activity),
            null,
            null,
            null,
            true
        )
    }
}
