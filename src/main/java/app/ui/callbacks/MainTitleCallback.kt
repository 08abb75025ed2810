/*
 * Opens the login screen when the login-required dialog's listener fires. The screen is titled
 * with the description of module 11 if findModule returns one, else with the drawer login string.
 */
package app.ui.callbacks

import app.dialog.LoginRequiredDialog
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.MainActivity

class MainTitleCallback(
    private val activity: MainActivity,
) : LoginRequiredDialog.LoginListener {

    override fun onLogin() {
        val module = activity.findModule(11)
        val name = if (module != null) module.description else activity.getString(R.string.drawer_login)
        activity.openLoginScreen(name)
    }
}
