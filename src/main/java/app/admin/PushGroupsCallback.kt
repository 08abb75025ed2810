/*
 * Fills the activity's group list from the server's "groups" array. The group card is shown only
 * when that array has at least one entry. Errors show a connection or general message without
 * touching the list or the card.
 */
package app.admin

import android.view.View
import com.google.android.material.card.MaterialCardView
import app.auth.ResponseListener
import app.model.Setting
import app.sync.ApiClient
import app.util.showError
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.admin.AdminPushActivity

class PushGroupsCallback(private var activity: AdminPushActivity) : ResponseListener<JSONObject> {
    override fun onSuccess(response: JSONObject?) {
        val json = response as JSONObject?
        val groupsJson = json?.optJSONArray("groups")
        if (groupsJson != null && groupsJson.length() > 0) {
            activity.findViewById<MaterialCardView?>(R.id.cardViewGroups)?.visibility = View.VISIBLE
            // A fresh list replaces the old one, so reloading does not duplicate entries.
            activity.groups = ArrayList<Setting>()
            for (i in 0..<groupsJson.length()) {
                val group = groupsJson.optJSONObject(i)
                val groupItem = Setting()
                // The group id is stored in value; optInt gives 0 when the id is missing.
                groupItem.value = group.optInt("id")
                groupItem.name = group.optString("name")
                activity.groups.add(groupItem)
            }
        } else {
            // An empty or missing array only hides the card; the previous list is left as it was.
            activity.findViewById<MaterialCardView?>(R.id.cardViewGroups)?.visibility = View.GONE
        }
    }

    override fun onError(error: ApiClient.ApiResponse) {
        if (error.json == null) {
            activity.showError(activity.getString(R.string.error_connection))
        } else {
            activity.showError(activity.getString(R.string.error))
        }
    }
}
