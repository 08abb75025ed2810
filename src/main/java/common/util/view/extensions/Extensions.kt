/*
 * Top-level helpers and Activity, View and String extensions, each forwarding straight to an
 * app.util.AppUtils helper and passing the receiver first; none of them keeps state.
 */
package common.util.view.extensions

import android.app.Activity
import android.text.Spannable
import android.view.View
import app.util.AppUtils

// Extension forms of the shared helpers (app.util.AppHelpers).

fun dpToPx(dp: Int): Int = AppUtils.dpToPx(dp)

fun hasText(text: CharSequence?): Boolean = AppUtils.hasText(text)

/**
 * Every parameter defaults to null, and the helper's sixth argument is always passed as null, so
 * callers here cannot set it.
 */
fun Activity.showAlertDialog(
    title: String? = null, message: String? = null, negativeText: String? = null, positiveText: String? = null, positiveAction: (() -> Unit)? = null
) = AppUtils.showConfirmDialog(this, title, message, negativeText, positiveText, null, positiveAction)

fun Activity.showToast(message: String?) = AppUtils.showToast(this, message)

fun View.tintButton(color: Int) = AppUtils.tintButton(this, color)

fun View.tintFab(color: Int) = AppUtils.tintFab(this, color)

fun String.toSpanned(): Spannable = AppUtils.htmlToSpannable(this)
