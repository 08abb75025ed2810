/*
 * Receives the security code typed for the pending conference. It shows a checking-in message and
 * sends the code with the conference slug, and SplashLoginResponseHandler handles the reply.
 * Cancelling starts the clear-and-exit coroutine instead.
 */
package app.ui.callbacks

import app.auth.UserService
import app.dialog.TextInputDialog
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.SplashActivity

class SplashLoginCallback2(private val activity: SplashActivity) : TextInputDialog.TextInputListener {

    override fun onTextEntered(text: String) {
        val slug = activity.pendingConference.slug
        val self = activity
        val message = self.getString(R.string.checking_in)
         self.showProgress(message)

        UserService(self).checkSecurityCodeWithApi(text, slug, SplashLoginResponseHandler(self) )
    }

    override fun onCancel() {
        SplashStartCoroutineAction(activity).invoke()

    }
}
