/*
 * Extension forms of the shared helpers, mostly passing straight to AppUtils. The exception is
 * showSnackbarAction, which builds its own indefinite snackbar and falls back to
 * AppUtils.showMessage if that throws.
 */
package app.utils

import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import java.util.Date

// Extension forms of the shared helpers (app.util.AppHelpers).

fun fromHtml(html: String?) = AppUtils.fromHtml(html)

fun hideKeyboard(host: Any?) = AppUtils.hideKeyboard(host)

fun startOfDay(date: Date): Date = AppUtils.startOfDay(date)

fun Fragment.showConfirmDialog(
    title: String?, message: String?, negativeText: String?, positiveText: String?, neutralText: String?, onPositive: (() -> Unit)?
) = AppUtils.showConfirmDialog(this, title, message, negativeText, positiveText, neutralText, onPositive)

fun Fragment.showSnackbar(message: String?, view: View? = null) = AppUtils.showSnackbar(this, message, view)

/** A snackbar that stays until the user taps its OK action. */
fun Fragment.showSnackbarAction(message: String?, view: View? = null) {
    // The given view is used first, then the fragment's root view. If there is neither, nothing is
    // shown.
    val target = view ?: this.view ?: return
    try {
        val snackbar = Snackbar.make(target, message ?: "", Snackbar.LENGTH_INDEFINITE)
        // The snackbar stays until this OK action dismisses it.
        snackbar.setAction(android.R.string.ok) { snackbar.dismiss() }
        snackbar.show()
    } catch (e: Exception) {
        // Any exception while making or showing the snackbar sends the message through
        // AppUtils.showMessage instead.
        AppUtils.showMessage(this, message)
    }
}
