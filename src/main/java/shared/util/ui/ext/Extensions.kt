package shared.util.ui.ext

import android.app.Activity
import android.view.View
import app.util.AppUtils

// Extension forms of the shared helpers (app.util.AppHelpers).

fun dp(dp: Int): Int = AppUtils.dp(dp)

fun View.showAnimated() = AppUtils.showAnimated(this)

fun View.hideAnimated() = AppUtils.hideAnimated(this)

fun View.tint(color: Int) = AppUtils.tint(this, color)

fun toDisplayText(text: String?): String = AppUtils.toDisplayText(text)

fun Activity.showAlert(message: String?) = AppUtils.showAlert(this, message)

/** A question with two buttons: positiveButton names the dismissing one, negativeButton the one that runs confirmAction (as the caller labels them: cancel / choose). */
fun Activity.showConfirm(
    title: String? = null, message: String? = null, positiveButton: String? = null, negativeButton: String? = null, confirmAction: (() -> Unit)? = null
) = AppUtils.showConfirmDialog(this, title, message, positiveButton, negativeButton, null, confirmAction)
