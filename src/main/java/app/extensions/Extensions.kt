package app.extensions

import android.view.View
import androidx.fragment.app.Fragment
import app.util.AppUtils

// Extension forms of the shared helpers (app.util.AppHelpers).

/** Scales the view up to the given factors and back to its normal size. */
fun View.animatePulse(scaleX: Float, scaleY: Float, duration: Long) {
    AppUtils.animateScale(this, scaleX, scaleY, duration) { AppUtils.animateScale(this, 1.0f, 1.0f, duration) }
}

fun Fragment.hideKeyboard() = AppUtils.hideKeyboard(this)

fun Fragment.showAlertDialog(
    title: String? = null, message: String? = null, negativeText: String? = null, positiveText: String? = null, onPositive: (() -> Unit)? = null
) = AppUtils.showConfirmDialog(this, title, message, negativeText, positiveText, null, onPositive)

/** An information message, as a snackbar on the anchor view when one is given. */
fun Fragment.showNotice(message: String?, anchorView: View? = null) = AppUtils.showInfo(this, message, anchorView)

fun Fragment.showSnackbar(message: String?, anchorView: View? = null) = AppUtils.showSnackbar(this, message, anchorView)
