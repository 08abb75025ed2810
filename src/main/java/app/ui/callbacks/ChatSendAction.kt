/*
 * Action that sends a chat message about a product: if no user is logged in it shows a toast and
 * sends nothing; otherwise it registers the text for the product through the activity's registrar.
 */
package app.ui.callbacks

import app.auth.UserService
import app.feature.product.Product
import app.ui.AppUtils
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.ProductDetailActivity

class ChatSendAction(
    private val activity: ProductDetailActivity,
    private val product: Product,
    private val text: String?
) : () -> Unit {
    override fun invoke() {
        val userService = UserService(activity)
        if (!userService.isLoggedIn) {
            AppUtils.showToast(
                activity,
                activity.getString(R.string.alert_chat_must_be_login)
            )
        } else {
            // Progress is shown before the request, and ProductRegisterCallback gets the same product and
            // text to handle the reply.
            activity.showProgress(R.string.sending)
            // When registrar is null, the safe call skips the request entirely.
            activity.registrar?.registerForProduct(
                product.id,
                text,
                ProductRegisterCallback(activity, product, text)
            )
        }
    }
}
