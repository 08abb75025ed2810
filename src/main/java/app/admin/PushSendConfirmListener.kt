/*
 * Confirm handler for sending a push. It closes the confirm dialog, shows a progress dialog and
 * sends the notification with the title, message and group and tag targets captured at
 * construction. PushSentCallback handles the result.
 */
package app.admin

import android.content.DialogInterface
import app.sync.AdminRequests
import org.json.JSONArray
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.admin.AdminPushActivity

class PushSendConfirmListener(
    private var activity: AdminPushActivity, private var title: String?,
    private var message: String?, private var groupId: Int,
    private var groupIds: JSONArray?, private var tagIds: JSONArray?
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
        activity.showProgressDialog(activity.getString(R.string.sending))
        AdminRequests(activity).sendNotification(title, message, true, groupId, groupIds, tagIds, PushSentCallback(activity))
    }
}
