/*
 * Runs when payment is submitted. It shows a progress message and collects the key of every entry
 * in checkedItems, in index order, into a JSON array. It then sends that array through
 * RegistrationApi with a PaymentCallback; with nothing checked, an empty array is still sent.
 */
package app.ui.callbacks

import org.json.JSONArray
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.PaymentActivity
import app.sync.RegistrationApi

class PaymentSubmitAction(
    private val activity: PaymentActivity,
) : () -> Unit {

    override fun invoke() {
        activity.showProgress(R.string.in_progress)
        val agenda = JSONArray()
        for (i in 0 until activity.checkedItems.size()) {
            agenda.put(activity.checkedItems.keyAt(i))
        }
        RegistrationApi(activity).registerAgenda(agenda, PaymentCallback(activity))
    }
}
