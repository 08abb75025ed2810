/*
 * Reads the article form from the news activity, shows a progress dialog and posts the article.
 * NewsSendCallback later closes the dialog and resets the form.
 */
package app.admin

import android.widget.EditText
import com.google.android.material.textfield.TextInputEditText
import app.sync.AdminRequests
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.admin.AdminNewsActivity
import java.io.File

class NewsSendTask(val activity: AdminNewsActivity) : () -> Unit {
    override fun invoke() {
        // Falls back to category id 0 when categories are not loaded.
        val categoryId = activity.categories?.getJSONObject(activity.selectedCategory)?.getInt("id") ?: 0
        val photo = if (activity.photoPath != null) {
            File(activity.photoPath!!)
        } else {
            null
        }
        // If the view is missing, the null's toString gives the text "null" rather than an empty
        // string.
        val title = activity.findViewById<TextInputEditText>(R.id.editTextNewsTitle)?.text.toString()
        val message = activity.findViewById<EditText>(R.id.editTextNewsMessage)?.text.toString()
        activity.showProgressDialog(activity.getString(R.string.sending))
        AdminRequests(activity).postArticle(activity.hasPhoto, photo, title, message, categoryId, NewsSendCallback(activity))
    }
}
