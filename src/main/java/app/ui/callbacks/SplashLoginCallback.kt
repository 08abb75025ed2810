package app.ui.callbacks

import app.model.Conference
import app.auth.ResponseListener
import app.sync.ApiResponse
import org.json.JSONObject
import pl.elnobex.mkonferencja.activities.SplashActivity

internal class SplashLoginCallback(
	private val activity: SplashActivity,
	private val user: Conference,
	private val navigate: Boolean
) : ResponseListener {
	
	/**
	 * Success and error both call continueLogin with the same arguments, so this response never
	 * stops startup.
	 */
	override fun onSuccess(obj: Any?) {
		val response = obj as JSONObject?
		SplashActivity.continueLogin(activity, user, navigate)
	}
	
	override fun onError(error: ApiResponse) {
		SplashActivity.continueLogin(activity, user, navigate)
	}
}
