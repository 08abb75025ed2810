/*
 * Handles the reply to a wall message request, and both paths re-enable the view passed in.
 * Success marks the data changed and refreshes the wall. An error whose JSON contains 1014 shows
 * the app config's curfew message; other errors show nothing.
 */
package app.ui.callbacks

import android.view.View
import app.base.BaseActivity
import app.auth.ResponseListener
import app.sync.ApiClient.ApiResponse
import app.util.showInfoDialog
import org.json.JSONObject
import pl.elnobex.mkonferencja.activities.WallMessageActivity

internal class WallMessageCallback(
	private val activity: WallMessageActivity,
	private val view: View?
) : ResponseListener<JSONObject> {
	
	override fun onSuccess(obj: JSONObject?) {
		val response = obj as JSONObject?
		activity.dataChanged = true
		view?.isEnabled = true
		activity.refreshWall()
	}
	
	override fun onError(error: ApiResponse) {
		view?.isEnabled = true
		val json = error.json
		if (json != null) {
			if (json.toString().contains("1014")) {
				val base: BaseActivity =
					activity
				val config = base.appConfig
				// Without an app config, the dialog shows an empty message.
				val message = config?.curfewMessage(activity.applicationContext, 1) ?: ""
				
				base.showInfoDialog(message)
			}
		}
	}
}
