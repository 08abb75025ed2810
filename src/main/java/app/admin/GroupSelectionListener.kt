/*
 * Runs when the group dialog is confirmed. It builds a comma-separated summary of the enabled
 * entries in the shared group list and writes it to the push groups field. Choosing any group
 * hides the tag card.
 */
package app.admin

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.google.android.material.card.MaterialCardView
import app.model.Setting
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.admin.AdminPushActivity

class GroupSelectionListener(private var activity: AdminPushActivity, private var groups: ArrayList<Setting>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val sb = StringBuilder()
        val len = groups.size
        for (i in 0..<len) {
            val group = groups[i]
            if (group.enabled) {
                sb.append(group.name).append(", ")
            }
        }
        // Groups and tags are exclusive here: at least one chosen group hides the tag card, and no
        // chosen group shows it again.
        activity.findViewById<MaterialCardView?>(R.id.cardViewTags)?.visibility = if (sb.length > 0) View.GONE else View.VISIBLE
        // Drops the trailing ", " separator, so enabled groups A and B read "A, B"; with none
        // enabled the field is cleared.
        activity.findViewById<EditText?>(R.id.editTextPushGroups)?.setText(if (sb.length > 0) sb.substring(0, sb.length - 2) else "")
    }
}
