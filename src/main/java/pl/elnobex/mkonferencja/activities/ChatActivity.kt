/*
 * Hosts a ChatFragment for one room or receiver, taking the ids and the toolbar title from the
 * launching intent. The public resultOk flag decides in finish whether the caller gets RESULT_OK.
 */
package pl.elnobex.mkonferencja.activities

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import app.base.BaseActivity
import app.ui.screens.ChatFragment
import pl.mkonferencja.kikeevents.R

class ChatActivity : BaseActivity() {
    /**
     * If this is true when finish runs, RESULT_OK goes back to the launcher; while it stays false,
     * no result is set.
     */
    var resultOk: Boolean = false

    override fun finish() {
        if (resultOk) {
            setResult(Activity.RESULT_OK)
        }
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_chat)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        title = ""

        // A missing extra gives -1 for either id. An absent or empty name leaves the blank title
        // set above.
        val roomId = intent.getIntExtra("roomId", -1)
        val receiverId = intent.getIntExtra("receiverId", -1)
        val name = intent.getStringExtra("name")
        if (!TextUtils.isEmpty(name)) {
            title = name
        }

        showFragmentWithDefaults(ChatFragment.newInstance(roomId, receiverId))
    }

    /**
     * The Up arrow goes through finish, so the result flag and the slide animation both apply.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
