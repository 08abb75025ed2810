/*
 * Reacts to the outcome of registering for a product. Success marks the product registered, bumps
 * its use counter, optionally stores the chosen quantity, switches the register controls to the
 * chosen state and repopulates the attributes. Failure maps server error codes found in the
 * response text to messages. Both paths end by closing the progress dialog.
 */
package app.ui.callbacks

import org.json.JSONObject
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.ProductDetailActivity
import app.auth.ResponseListener
import app.feature.product.Product
import app.sync.ApiClient
import app.util.AppUtils

class ProductRegisterCallback(private val activity: ProductDetailActivity, private val product: Product, private val quantityText: String?) : ResponseListener<JSONObject> {
    override fun onSuccess(response: JSONObject?) {
        product!!.registered = 1
        product.usedCounter++
        if (quantityText != null) {
            product.attrId = quantityText.toInt()
        }
        var button: com.google.android.material.button.MaterialButton? = activity.findViewById(R.id.buttonRegisterActivity)
        if (button != null) {
            button.text = activity.getString(R.string.choosed)
        }
        val textView = activity.findViewById<TextView>(R.id.textViewActivityDetailAvailable)
        if (textView != null) {
            textView.text = activity.getString(R.string.choosed)
        }
        button = activity.findViewById(R.id.buttonRegisterActivity)
        if (button != null) {
            button.isEnabled = false
        }
        val fab = activity.findViewById<FloatingActionButton>(R.id.fabAddActivity)
        if (fab != null) {
            fab.hide()
        }
        activity.populateAttributes(product)
        activity.dismissProgressDialog()
    }

    override fun onError(error: ApiClient.ApiResponse) {
        val msg = if (error.json != null) {
            val err = error.json.toString()
            // Codes are matched as substrings of the whole JSON text and tested in this order, so
            // the first match wins; for example a body containing both 1011 and 1029 shows the
            // too-many message.
            if (err.contains("1011")) {
                activity.getString(R.string.error_product_to_many)
            } else if (err.contains("1013")) {
                activity.getString(R.string.error_product_to_many)
            } else if (err.contains("1012")) {
                // This error is returned and shown by the showError below.
                activity.getString(R.string.error_product_already_register)
            } else if (err.contains("1029")) {
                activity.getString(R.string.error_product_register_off)
            } else if (err.contains("1031")) {
                activity.getString(R.string.error_prodcut_limit)
            } else {
                activity.getString(R.string.error)
            }
        } else {
            // A null json means no server body came back, so it is treated as a connection
            // failure.
            activity.getString(R.string.error_connection)
        }
        AppUtils.showError(activity, msg)
        activity.dismissProgressDialog()
    }
}
