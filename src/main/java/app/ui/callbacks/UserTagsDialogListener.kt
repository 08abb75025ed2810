/*
 * Handles confirmation of the user tags dialog. It collects the ids of tags marked read, shows
 * progress and sends them as a user patch, and ActiveTagsCallback handles the reply.
 */
package app.ui.callbacks

import android.content.DialogInterface
import app.auth.UserService
import app.model.Feedback
import org.json.JSONArray
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.UserActivity

class UserTagsDialogListener(private val activity: UserActivity, val tags:ArrayList<Feedback>) :
    DialogInterface.OnClickListener {
    override fun onClick(
        p1: DialogInterface,
        selection: Int
    ) {
        // Tags with read set count as selected, so tags 4 and 9 marked read give [4,9].
        val jsonArray = JSONArray() // ids of the selected tags
        for (i in tags) {
            if (i.read) {
                jsonArray.put(i.id)
            }
        }

        activity.showProgress(R.string.in_progress)

        val request = JSONObject()
        // The ids are sent as JSON text in a string value, such as "tags": "[4,9]", not as a
        // nested array.
        request.put("tags", jsonArray.toString())
        UserService(activity).patchUser(
            request,
            ActiveTagsCallback(activity)
        )

    }
}
