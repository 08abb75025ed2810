/*
 * Handles the feedback screen's buttons by mode: mode 0 checks the email, then passes the typed
 * message to appStore.sendFeedback with a FeedbackResultListener; mode 1 empties the email field.
 * It reaches views only through the fragment's findCachedView.
 */
package app.ui.screens

import android.view.View
import android.widget.EditText
import app.util.UiUtils
import pl.mkonferencja.kikeevents.R

internal class FeedbackClickListener(
    private val mode: Int,
    private val fragment: FeedbackFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val email = (fragment.findCachedView(R.id.editTextFeedbackEmail) as EditText).text.toString()
                // The send goes ahead when the email is blank or valid per UiUtils; otherwise an
                // error message is shown and nothing is sent.
                if (!(UiUtils.isBlankText(email) || UiUtils.isValidEmail(email))) {
                    (fragment.activity)?.let { UiUtils.showMessage(it, fragment.getString(R.string.error_invalid_email)) }
                } else {
                    val message = (fragment.findCachedView(R.id.editTextFeedback) as EditText).text.toString()
                    UiUtils.hideKeyboard(fragment)
                    fragment.showProgress(fragment.getString(R.string.sending))
                    fragment.appStore.sendFeedback(message, email, FeedbackResultListener(fragment))
                }
            }
            1 -> (fragment.findCachedView(R.id.editTextFeedbackEmail) as EditText?)?.setText("")
        }
    }
}
