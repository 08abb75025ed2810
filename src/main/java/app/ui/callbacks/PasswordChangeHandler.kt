/*
 * Checks the new password from the change-password dialog, then submits it through UserService
 * along with the nick currently typed in the activity, keeping a progress dialog open until the
 * reply arrives. On success it shows a toast, dismisses the progress dialog and logs out. On
 * failure it dismisses the progress dialog and shows one of three messages.
 */
package app.ui.callbacks

import app.auth.ResponseListener
import app.auth.UserService
import org.json.JSONObject
import android.widget.Toast
import app.dialog.ChangePasswordDialog
import app.sync.ApiClient
import app.util.AppUtils
import com.google.android.material.textfield.TextInputEditText
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.UserActivity

/**
 * Handles password change submission for UserActivity.
 */
class PasswordChangeHandler(private val activity: UserActivity) : ChangePasswordDialog.PasswordChangeListener {

    override fun onPasswordChanged(oldPassword: String, newPassword: String?) {
        // A null or invalid password stops here, before any progress dialog or request is made.
        if (newPassword == null || !AppUtils.isValidPassword(newPassword)) {
            AppUtils.showMessage(activity, activity.getString(R.string.error_invalid_password))
            return
        }

        activity.showProgress(R.string.sending)
        val userService = UserService(activity)
        // The nick is read from the activity's own field at submit time, not from the dialog.
        userService.changeCredentials(
            AppUtils.textOf(activity.findViewById<TextInputEditText>(R.id.editTextUserNick)),
            oldPassword,
            newPassword,
            object : ResponseListener<JSONObject> {
                override fun onSuccess(response: JSONObject) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.password_changed),
                        Toast.LENGTH_SHORT
                    ).show()
                    activity.dismissProgressDialog()
                    userService.logout(0)
                }

                override fun onError(errorResponse: ApiClient.ApiResponse) {
                    activity.dismissProgressDialog()
                    val json = errorResponse.json
                    // Branch order matters: any JSON whose text contains 990, even inside 19901,
                    // counts as a wrong old password, and all other JSON gets the generic error.
                    when {
                        json != null && json.toString().contains("990") -> {
                            AppUtils.showMessage(
                                activity,
                                activity.getString(R.string.error_invalid_old_password)
                            )
                        }
                        json != null -> {
                            AppUtils.showMessage(activity, activity.getString(R.string.error))
                        }
                        else -> {
                            // A missing JSON body is shown as a connection error.
                            AppUtils.showMessage(activity, activity.getString(R.string.error_connection))
                        }
                    }
                }
            }
        )
    }
}
