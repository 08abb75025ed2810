/*
 * Handles the payment request reply. A non-empty redirectUrl is opened and the payment screen
 * finishes, otherwise a message is shown. Errors split into no response, already paid (1046) and
 * unavailable workshops (1043). For 1043 the selection is reset, the agenda is fetched again and a
 * dialog lists the titles of the conflicting items.
 */
package app.ui.callbacks

import android.text.TextUtils
import app.auth.ResponseListener
import app.auth.UserService
import app.sync.ApiClient.ApiResponse
import app.sync.ApiClient2
import common.helpers.android.ui.AppUtils
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.PaymentActivity

class PaymentCallback(private val activity: PaymentActivity) : ResponseListener<JSONObject> {
    override fun onSuccess(result: JSONObject?) {
        val json = result as JSONObject?

        activity.dismissProgressDialog()
        val redirectUrl = json?.optString("redirectUrl")
        // isEmpty covers both a null json and an empty string, so the !! below only runs on a
        // non-empty URL.
        if (TextUtils.isEmpty(redirectUrl)) {
            AppUtils.showMessage(activity, activity.getString(R.string.error_payu_redirect_url))
        } else {
            if (AppUtils.openUrl(activity, redirectUrl!!)) {
                activity.finish()
            } else {
                AppUtils.showMessage(activity, activity.getString(R.string.error))
            }
        }
    }

    override fun onError(error: ApiResponse) {
        activity.dismissProgressDialog()
        val json = error.json
        if (json == null) {
            AppUtils.showMessage(activity, activity.getString(R.string.error_connection))
        } else if (error.hasErrorCode(1046)) {
            AppUtils.showMessage(activity, activity.getString(R.string.error_payment_paid))
        } else if (json.toString().contains("1043")) {
            // Selection, count and total are zeroed before the agenda is refetched, so the screen
            // does not keep the rejected choices.
            activity.checkedItems.clear()
            activity.registeredCount = 0
            activity.totalPrice = 0
            activity.showProgress(R.string.loading)
            ApiClient2(activity).fetchAgenda(UserService.getGroupsArray(), PaymentCallback2(activity))

            // The 1043 error message lists the ids of the unavailable agenda items
            val errors = json.optJSONArray("errors");
            var conflicts: Array<String>? = null;
            if (errors != null) {
                for (i in 0 until errors.length()) {
                    val e = errors.optJSONObject(i);
                    if (1043 == e.optInt("code")) {
                        // A later 1043 entry replaces an earlier one; a message of "12,15" yields
                        // the ids 12 and 15.
                        conflicts = e.optString("message").split(",").toTypedArray();
                    }
                }
            }
            val sbIds = StringBuilder();
            if (conflicts != null) {
                // Each conflicting id is compared with every agenda item id, and the title of each
                // match is added on its own line.
                for (i in conflicts.indices) {
                    for (j in 0 until activity.agendaItems!!.size) {
                        val item = activity.agendaItems!![j];
                        if (conflicts[i].toInt() == item.id) {
                            sbIds.append(item.title)
                            sbIds.append("\n")
                        }
                    }
                }
            } else {
                // With no 1043 entry in the errors array, the dialog shows "-" in place of titles.
                sbIds.append("-")
            }
            val text = sbIds.toString()
            AppUtils.showDialog(activity, activity.getString(R.string.info),
                    activity.getString(R.string.error_workshop_unavaiable, text),
                    null, activity.getString(R.string.ok), null,
                    null, null,
                    null, null, false)
        } else {
            AppUtils.showMessage(activity, activity.getString(R.string.error))
        }
    }
}
