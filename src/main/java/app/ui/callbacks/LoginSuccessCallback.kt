package app.ui.callbacks

import androidx.lifecycle.lifecycleScope
import app.auth.ResponseListener
import app.sync.ApiClient.ApiResponse
import app.util.showErrorDialog
import kotlinx.coroutines.launch
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.LoginActivity

/**
 * The user fetched after a login: the app starts again from the splash with the account's
 * conference (StartAppCoroutine2), now signed in.
 */
internal class LoginSuccessCallback(private val activity: LoginActivity) : ResponseListener<JSONObject> {

	override fun onSuccess(obj: JSONObject?) {
		activity.dismissProgressDialog()
		activity.lifecycleScope.launch { StartAppCoroutine2(activity).run() }
	}

	override fun onError(error: ApiResponse) {
		activity.dismissProgressDialog()
		activity.showErrorDialog(activity.getString(if (error.code == 0) R.string.error_connection else R.string.error))
	}
}
