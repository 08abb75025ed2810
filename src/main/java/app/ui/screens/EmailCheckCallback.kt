/*
 * Response listener for the email-consent setting change started from SettingsFragment. On success
 * it only dismisses the progress dialog. On error it shows an error message and undoes the user's
 * checkbox toggle, so the box matches the state on the server again.
 */
package app.ui.screens

import android.view.View
import android.widget.CheckBox
import app.sync.ApiClient.ApiResponse
import app.auth.ResponseListener
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import shared.helpers.common.ui.AppUtils

class EmailCheckCallback(
    private val fragment: SettingsFragment
) : ResponseListener<JSONObject> {
    override fun onSuccess(response: JSONObject?) {
        response as JSONObject?
        if (fragment.activity != null) {
            fragment.dismissProgress()
        }
    }

    override fun onError(error: ApiResponse) {
        // Nothing is touched once the fragment has lost its activity, because the progress dialog
        // and views may be gone.
        if (fragment.activity != null) {
            fragment.dismissProgress()
            val localActivity = fragment.activity
            if (localActivity != null) {
                val errorMessage = fragment.getString(R.string.error)

                AppUtils.showError(localActivity, errorMessage)
            }
            (fragment.view?.findViewById<View>(R.id.checkBoxEmail) as CheckBox?)?.setOnCheckedChangeListener(null)
            (fragment.view?.findViewById<View>(R.id.checkBoxEmail) as CheckBox?)?.isChecked =
                !((fragment.view?.findViewById<View>(R.id.checkBoxEmail) as CheckBox?)?.isChecked ?: false)
            (fragment.view?.findViewById<View>(R.id.checkBoxEmail) as CheckBox?)
                ?.setOnCheckedChangeListener(fragment)
        }
    }
}
