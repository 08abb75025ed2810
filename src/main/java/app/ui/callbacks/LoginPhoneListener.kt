/*
 * Passes the phone number from the SMS reset dialog to sendCode, with 1 first.
 */
package app.ui.callbacks

import app.dialog.ResetBySmsDialog
import pl.elnobex.mkonferencja.activities.LoginActivity

class LoginPhoneListener(private val activity: LoginActivity) : ResetBySmsDialog.SmsRequestListener {

    override fun onPhoneNumberEntered(phone: String) {
        activity.sendCode(1, phone)
    }
}
