/*
 * Maps action 0 to the PhotoPicker options dialog and action 1 to sending the article on
 * AdminNewsActivity. Sending first hides the keyboard, then checks in turn for a title, a message
 * and loaded categories, stopping at the first gap with a message. Only when all three pass does
 * it ask for confirmation, whose yes action is NewsSendTask. host must be an AdminNewsActivity, or
 * the cast throws ClassCastException.
 */
package pl.elnobex.mkonferencja.admin

import android.text.TextUtils
import android.view.View
import android.widget.EditText
import app.admin.NewsSendTask
import com.google.android.material.textfield.TextInputEditText
import app.util.AppUtils
import pl.mkonferencja.kikeevents.R

class NewsButtonListener(
        private val action: Int,
        private val host: Any
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Any code other than 0 or 1 makes onClick throw.
        when (action) {
            0 -> getPhoto()
            1 -> sendArticle()
            else -> throw NullPointerException()
        }
    }

    private fun getPhoto() {
        (host as AdminNewsActivity).cameraHelper.showOptionsDialog()
    }

    private fun sendArticle() {
        with (host as AdminNewsActivity) {
            AppUtils.hideKeyboard(this)
            val titleText = findViewById<TextInputEditText>(R.id.editTextNewsTitle)
            if (TextUtils.isEmpty("${titleText?.text}")) {
                AppUtils.showMessage(this, getString(R.string.admin_add_title))
                return
            }
            val messageText = findViewById<EditText>(R.id.editTextNewsMessage)
            if (TextUtils.isEmpty("${messageText?.text}")) {
                AppUtils.showMessage(this, getString(R.string.admin_add_message))
                return
            }
            if (categories == null) {
                AppUtils.showMessage(this, getString(R.string.admin_add_category))
                return
            }
            // This line is reached only after all three checks pass, and the dialog carries the
            // info title with no and yes buttons.
            AppUtils.showDialog(
                this,
                getString(R.string.info),
                getString(R.string.admin_send_article),
                getString(R.string.no),
                getString(R.string.yes),
                 null,
                NewsSendTask(this),
                    null,
                    null,
                    null, false)
        }
    }
}
