/*
 * Handles the login-required dialog's login choice on the agenda detail screen by calling the
 * activity's openLogin2 inside its lifecycle scope.
 */
package app.ui.callbacks

import androidx.lifecycle.lifecycleScope
import app.dialog.LoginRequiredDialog
import kotlinx.coroutines.launch
import pl.elnobex.mkonferencja.activities.AgendaDetailActivity

class AgendaDetailCallback(private val activity: AgendaDetailActivity) : LoginRequiredDialog.LoginListener {
    override fun onLogin() {
        activity.lifecycleScope.launch {
            activity.openLogin2()
        }
    }
}
