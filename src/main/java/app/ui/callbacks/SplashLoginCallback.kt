package app.ui.callbacks

import app.model.Conference
import app.auth.ResponseListener
import app.sync.ApiClient.ApiResponse
import org.json.JSONObject
import pl.elnobex.mkonferencja.activities.SplashActivity

internal class SplashLoginCallback(
	private val activity: SplashActivity,
	private val user: Conference,
	private val navigate: Boolean
) : ResponseListener<JSONObject> {
	
	/**
	 * Success and error both call checkUserThenInit with the same arguments, so this response never
	 * stops startup.
	 */
	override fun onSuccess(obj: JSONObject?) {
		val response = obj as JSONObject?
		activity.checkUserThenInit(activity, user, navigate)
	}
	
	override fun onError(error: ApiResponse) {
		activity.checkUserThenInit(activity, user, navigate)
	}
}
