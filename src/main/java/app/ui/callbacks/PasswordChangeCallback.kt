/*
 * Handles the reply to a password change request made from the main activity. On success, it
 * clears the stored user's change-password flag, saves the user and confirms in a snackbar. On
 * error, it picks a message from the error body. Both paths first dismiss the progress dialog,
 * then look up the dialog tagged "DialogForcePass" so the snackbar can be anchored to its view.
 */
package app.ui.callbacks

import android.text.TextUtils
import android.view.View
import app.auth.ResponseListener
import app.auth.UserService
import app.dialog.ChangePasswordDialog2
import app.sync.ApiClient
import app.sync.PrefsStore
import util.extensions.AppUtils
import org.json.JSONException
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.MainActivity

class PasswordChangeCallback(private val activity: MainActivity, private val presenter: UserService) : ResponseListener<JSONObject> {


    override fun onSuccess(data: JSONObject) {
        val json = data as JSONObject
        activity.dismissProgressDialog()

        // If no user is stored or it fails to parse, userJson stays null, the put is skipped and
        // null is passed to saveUser.
        var userJson: JSONObject? = null
        // The stored user is read as a JSON string under the "user" key of the "global" store, and
        // the updated copy is handed back to the presenter.
        val prefsStore = PrefsStore("global", true)
        val settingsString = prefsStore.getString("user", "")
        if (!TextUtils.isEmpty(settingsString)) {
            try {
                userJson = JSONObject(settingsString)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        try {
            userJson?.put("changePassword", false)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        presenter.saveUser(userJson)

        // The dialog may already be gone, so the cast is optional, and a null fragment leaves the
        // snackbar with no anchor view.
        val fragment = activity.supportFragmentManager.findFragmentByTag("DialogForcePass") as? ChangePasswordDialog2
        val message = activity.getString(R.string.password_changed)

        AppUtils.showSnackbar(activity, message, fragment?.dialogView)

        fragment?.setLoading(false, false)

    }

    override fun onError(err: ApiClient.ApiResponse) {
        activity.dismissProgressDialog()
        val fragment = activity.supportFragmentManager.findFragmentByTag("DialogForcePass") as? ChangePasswordDialog2

        var parentView: View? = null
        val message: String
        val errData = err.json
        // A null body means no server reply, shown as a connection error. Otherwise, the body's
        // whole JSON text is searched for each code in turn, so the first matching branch wins.
        // Only the 1078 branch resets the dialog's loading state, and it shows the snackbar with
        // no dialog anchor.
        if (errData == null) {
            message = activity.getString(R.string.error_connection)
            parentView = fragment?.dialogView
        } else {
            if (errData.toString().contains("1078")) {
                message = activity.getString(R.string.error)
                fragment?.setLoading(false, false)
            } else if (errData.toString().contains("990")) {
                parentView = fragment?.dialogView
                message = activity.getString(R.string.wrong_password)
            } else {
                parentView = fragment?.dialogView
                message = activity.getString(R.string.error)
            }
        }
        AppUtils.showSnackbar(activity, message, parentView)
    }
}
