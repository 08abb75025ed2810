/*
 * Extension and top-level forms of the app's shared UI, text, JSON, permission and dialog helpers,
 * most of them one-line passes to AppUtils with the receiver as the first argument. A few hold
 * their own logic: a tap counter kept in the click listener's closure, text trimming and number
 * parsing, and dialog wrappers that choose a call or wire dismiss callbacks around what
 * AppUtils.showDialog returns.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import org.json.JSONObject

// Extension forms of the shared helpers in AppHelpers.

private const val LOG_TAG = "MKApp"

fun View.animateScale(scaleX: Float, scaleY: Float, duration: Long, endAction: (() -> Unit)? = null) =
    AppUtils.animateScale(this, scaleX, scaleY, duration, endAction)

fun View.fadeIn(duration: Long) = AppUtils.fadeIn(this, duration)

fun View.fadeOut(duration: Long) = AppUtils.fadeOut(this, duration)

fun View.btnColor(color: Int) = AppUtils.tint(this, color)

fun tintButton(view: View?, color: Int) = AppUtils.tintButton(view, color)

/** Runs the action when the view is tapped [count] times, each tap within half a second of the last. */
fun View.setOnMultiClickListener(action: () -> Unit, count: Int) {
    // The tap count and the time of the last tap are captured by this listener, so each call keeps
    // its own counter. Setting a new listener starts again from zero.
    var taps = 0
    var lastTap = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        // A tap within 500 ms of the previous one adds to the streak; a longer gap restarts it at
        // 1. With count 3, taps at 0, 300 and 700 ms give 1, 2 and 3, and the action runs at 700.
        // A gap of 600 ms would start over at 1.
        taps = if (now - lastTap <= 500) taps + 1 else 1
        lastTap = now
        if (taps >= count) {
            // The count is reset before the action runs, so the next streak starts fresh. With a
            // count of 1 or less, the action runs on every tap.
            taps = 0
            action()
        }
    }
}

/**
 * A null text gives an empty string, never null.
 */
fun EditText.trimToString(): String = text?.toString()?.trim() ?: ""

/** The size of a list that may be null. */
fun Collection<*>?.count(): Int = this?.size ?: 0

fun dpToPx(dp: Int): Int = AppUtils.dpToPx(dp)

fun formatText(text: String?): Spannable = AppUtils.formatText(text)

fun fromHtml(html: String?): SpannableString = AppUtils.fromHtml(html)

fun toDisplayText(text: String?): String = AppUtils.toDisplayText(text)

fun isEmptyText(text: CharSequence?): Boolean = AppUtils.isEmptyText(text)

fun isValidPath(path: String?): Boolean = AppUtils.isValidPath(path)

fun jsonString(json: JSONObject?, name: String): String = AppUtils.optString(json, name)

fun optString(json: JSONObject?, name: String): String = AppUtils.optString(json, name)

/** The number in the text, or 0.0 when it holds none. */
fun String.parseNumber(): Double = trim().replace(',', '.').toDoubleOrNull() ?: 0.0

fun String.log() {
    // Written at debug level under the shared MKApp tag.
    Log.d(LOG_TAG, this)
}

fun hasPermission(context: Context, permission: String): Boolean = AppUtils.hasPermission(context, permission)

fun openInAppWeb(host: Any?, color: Int, url: String?) = AppUtils.openInAppWeb(host, color, url)

fun openUrl(host: Any?, color: Int, url: String?) = AppUtils.openUrl(host, color, url)

fun openWeb(host: Any?, url: String?) = AppUtils.openWeb(host, url)

fun showMessage(host: Any?, message: String?) = AppUtils.showMessage(host, message)

fun Fragment.callPhone(phone: String?) = AppUtils.callPhone(this, phone)

fun Fragment.sendEmail(email: String?, subject: String?) = AppUtils.sendEmail(this, email, subject)

fun Activity.hideKeyboard() = AppUtils.hideKeyboard(this)

fun Fragment.showAlert(message: String?) = AppUtils.showAlert(this, message)

fun Fragment.showMessage(message: String?, anchorView: View? = null) = AppUtils.showMessage(this, message, anchorView)

fun Activity.showError(message: String?) = AppUtils.showError(this, message)

fun Fragment.showError(message: String?) = AppUtils.showError(this, message)

fun Activity.showSuccess(message: String?) = AppUtils.showSuccess(this, message)

fun Activity.showSuccessMessage(message: String?) = AppUtils.showSuccess(this, message)

fun Activity.showToast(message: String?) = AppUtils.showToast(this, message)

fun Activity.showErrorDialog(message: String?) = AppUtils.showErrorDialog(this, message)

fun Fragment.showErrorDialog(message: String?) = AppUtils.showErrorDialog(this, message)

fun Activity.showErrorMessage(message: String?, anchorView: View? = null) = AppUtils.showError(this, message, anchorView)

fun Fragment.showErrorMessage(message: String?, anchorView: View? = null) = AppUtils.showError(this, message, anchorView)

/** An information dialog with an OK button. */
fun Activity.showInfoDialog(message: String?) {
    // The title comes from the info string resource and the only button is the platform OK text.
    // No button gets an action.
    AppUtils.showDialog(this, getString(pl.mkonferencja.kikeevents.R.string.info), message, null, getString(android.R.string.ok))
}

/** An information message; on an anchor view it shows as a snackbar, tinted with the colour when given. */
fun Fragment.showInfoMessage(message: String?, color: Int? = null, anchorView: View? = null) {
    // A coloured snackbar is shown only when both the anchor and the colour are given, with a null
    // message shown as empty text. Otherwise the colour is ignored and AppUtils.showInfo gets the
    // anchor, which may be null.
    if (anchorView != null && color != null) {
        app.sync.AppUtils.showSnackbar(anchorView, message ?: "", color, com.google.android.material.snackbar.Snackbar.LENGTH_LONG)
    } else {
        AppUtils.showInfo(this, message, anchorView)
    }
}

fun Activity.showAlertDialog(title: String? = null, message: String? = null, positiveButton: String? = null, positiveAction: (() -> Unit)? = null) {
    AppUtils.showDialog(this, title, message, null, positiveButton, null, positiveAction)
}

/** A question with two buttons; the dismiss listener runs whenever the dialog closes without the positive button. */
fun Activity.showDialog(
    msg: String? = null,
    negativeText: String? = null,
    positiveText: String? = null,
    positiveListener: (() -> Unit)? = null,
    dismissListener: (() -> Unit)? = null
) {
    // The flag is set inside the positive callback. When the dialog then closes, the dismiss
    // listener sees it and skips dismissListener.
    var positive = false
    val dialog = AppUtils.showDialog(this, null, msg, negativeText, positiveText, null, {
        positive = true
        positiveListener?.invoke()
    })
    // If showDialog returns null, no dismiss listener is attached, and dismissListener never runs.
    dialog?.setOnDismissListener { if (!positive) dismissListener?.invoke() }
}

/** A message with one button that runs onClick. */
fun Activity.showDialog(message: String?, buttonText: String?, onClick: (() -> Unit)?) {
    AppUtils.showDialog(this, null, message, null, buttonText, null, onClick)
}

fun Fragment.showDialog(message: String? = null, negativeText: String? = null, positiveText: String? = null, onPositive: (() -> Unit)? = null) {
    AppUtils.showDialog(this, null, message, negativeText, positiveText, null, onPositive)
}
