/*
 * Loads notification tags from app storage, then shows or hides the tag card depending on whether
 * any came back. When there are tags, it wires the tag button to open a choice dialog over them,
 * and confirming that dialog runs TagSelectionListener.
 */
package app.admin

import android.view.View
import android.widget.Button
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.dialog.ListChoiceDialog
import app.model.Setting
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.admin.AdminPushActivity

class LoadTagsCoroutine(private var activity: AdminPushActivity) {
    suspend operator fun invoke() {
        // The storage read runs on the IO dispatcher, and the view updates below resume on the
        // caller's context, so invoke this from the main thread.
        val tags = withContext(Dispatchers.IO) {
            MKApp.instance!!.dataStorage.loadNotificationTags()
        }
        activity.findViewById<MaterialCardView?>(R.id.cardViewTags)?.visibility = if (tags != null && tags.isNotEmpty()) View.VISIBLE else View.GONE
        if (tags != null && tags.isNotEmpty()) {
            activity.findViewById<Button>(R.id.buttonTag).setOnClickListener {
                val items = tags as ArrayList<Setting>
                // The dialog and the listener get the same list object, so the listener reads
                // whatever the dialog changes in it.
                val listener = TagSelectionListener(activity, tags)
                val title = activity.getString(R.string.choose)
                val dialog = ListChoiceDialog()
                // Selection changes are ignored; only the OK press acts.
                dialog.options = NoOpCallback
                dialog.okListener = listener
                dialog.items = items
                dialog.title = title
                dialog.show(activity.supportFragmentManager, "Dialog")
            }
        }
    }
}
