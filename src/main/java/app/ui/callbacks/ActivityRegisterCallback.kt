/*
 * Handles the server's reply to a request to register for an activity on the detail screen. On
 * success it marks the register button as chosen and disables it, hides the add button, updates
 * the shared Activity2 item and rebinds the screen from it. On error it picks a message from codes
 * found in the error JSON. Both paths close the activity's progress dialog.
 */
package app.ui.callbacks

import android.view.View
import android.widget.Button
import app.model.Activity2
import app.auth.ResponseListener
import app.sync.ApiClient.ApiResponse
import app.util.showErrorDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.ActivityDetailActivity

internal class ActivityRegisterCallback(private val activity: ActivityDetailActivity, private val activityItem: Activity2?) : ResponseListener<JSONObject> {
	
	/**
	 * By the end, the register button reads choosed because the earlier signed_in text is
	 * overwritten. The button is also disabled and the add FAB is hidden.
	 */
	override fun onSuccess(obj: JSONObject?) {
		val response = obj as JSONObject?
		
		var v: View? = activity
			.findViewById(R.id.buttonRegisterActivity)
		if (v != null) {
			(v as Button?)?.text = activity.getString(R.string.signed_in)
		}
		
		v = activity
			.findViewById(R.id.buttonRegisterActivity)
		if (v != null) {
			v.isEnabled = false
		}
		
		v = activity
			.findViewById(R.id.fabAddActivity)
		if (v != null) {
			(v as FloatingActionButton?)?.hide()
		}
		
		activity.dismissProgressDialog()
		// activityItem is changed in place: registered becomes 1 and usedCounter rises by one, for
		// example from 4 to 5. bindActivity then redraws the screen from it.
		activityItem?.registered = 1
		if (activityItem != null) {
			activityItem.usedCounter++
		}
		
		v = activity
			.findViewById(R.id.buttonRegisterActivity)
		if (v != null) {
			(v as Button?)?.text = activity.getString(R.string.choosed)
		}
		
		v = activity
			.findViewById(R.id.buttonRegisterActivity)
		if (v != null) {
			(v as Button?)?.text = activity.getString(R.string.choosed)
		}
		
		v = activity
			.findViewById(R.id.buttonRegisterActivity)
		if (v != null) {
			v.isEnabled = false
		}
		
		v = activity
			.findViewById(R.id.fabAddActivity)
		if (v != null) {
			(v as FloatingActionButton?)?.hide()
		}
		
		activityItem?.let { activity.bindActivity(it) }
		
		activity.dismissProgressDialog()
	}
	
	override fun onError(error: ApiResponse) {
		var errMsg: String
		val json = error.json
		if (json != null) {
			// The whole JSON text is searched, so a code matches anywhere in the body. The first
			// matching branch wins: a body containing both 1030 and 1031 shows
			// error_activity_to_many_per_day.
			if (json.toString().contains("1011")) {
				errMsg = activity
					.getString(R.string.error_activity_to_many)
			} else if (json.toString().contains("1012")) {
				// This message is shown by the final showErrorDialog.
				errMsg = activity.getString(R.string.error_activity_already_register)
			} else if (json.toString().contains("1028")) {
				errMsg = activity
					.getString(R.string.error_activity_register_off)
			} else if (json.toString().contains("1030")) {
				errMsg = activity
					.getString(R.string.error_activity_to_many_per_day)
			} else if (json.toString().contains("1069")) {
				errMsg = activity
					.getString(R.string.error_agenda_already_registered)
			} else if (json.toString().contains("1031")) {
				errMsg = activity
					.getString(R.string.error_activity_limit)
			} else {
				errMsg = activity
					.getString(R.string.error)
			}
		} else {
			// An error with no JSON body is shown as a connection failure.
			errMsg = activity
				.getString(R.string.error_connection)
		}
		
		activity.showErrorDialog(errMsg)
		activity.dismissProgressDialog()
	}
}
