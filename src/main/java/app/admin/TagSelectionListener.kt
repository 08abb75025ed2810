/*
 * On confirm, rebuilds the tag summary from the enabled tags. It keeps the activity's extras map
 * in step by adding each enabled tag's slug and removing each disabled one, and hides the group
 * card while any tag is chosen.
 */
package app.admin

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.google.android.material.card.MaterialCardView
import app.model.NotificationTag
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.admin.AdminPushActivity

class TagSelectionListener(private var activity: AdminPushActivity, private var groups: ArrayList<NotificationTag>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val sb = StringBuilder()
        val len = groups.size
        for (i in 0..<len) {
            val group = groups[i]
            if (group.enabled) {
                sb.append(group.name).append(", ")
                // The slug is both key and value, so confirming an enabled tag again leaves a
                // single entry.
                activity.extras.put(group.slug, group.slug)
            } else {
                activity.extras.remove(group.slug)
            }
            // A non-empty extras map hides the group card, and an empty one shows it; the last
            // pass through the loop sets the final state.
            activity.findViewById<MaterialCardView?>(R.id.cardViewGroups)?.visibility = if (!activity.extras.isEmpty()) View.GONE else View.VISIBLE
        }
        // Drops the trailing ", ", so tags A and B read "A, B".
        activity.findViewById<EditText?>(R.id.editTextPushTags)?.setText(if (sb.length > 0) sb.substring(0, sb.length - 2) else "")
    }
}
