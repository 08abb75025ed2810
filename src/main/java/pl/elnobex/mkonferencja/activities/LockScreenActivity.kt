/*
 * Gates the app behind a PIN stored as a salted hash in the "publicConfig" preferences. With no
 * stored hash, the user types the PIN twice, and a random UUID salt and the hash of PIN plus salt
 * are saved. Later visits show one field and compare the hash of the entered PIN plus the stored
 * salt. A correct or new PIN clears MKApp's shouldCheckLock and closes the screen. The close
 * button instead starts EventSwitcherActivity in a fresh task.
 */
package pl.elnobex.mkonferencja.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.sync.PrefsStore
import com.common.android.utils.AppUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.UUID
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

class LockScreenActivity : AppCompatActivity() {
    // finish() is ignored until the screen is unlocked, closed or stopped
    private var allowFinish = false

    /**
     * Every exit path sets allowFinish before calling this, so other callers of finish() leave the
     * screen in place.
     */
    override fun finish() {
        if (allowFinish) {
            super.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_screen)

        val preferences = PrefsStore("publicConfig", false)
        var pinFound = false
        // A non-empty stored hash means a PIN exists, so the repeat field and its label are hidden
        // and pinFound puts the button into verify mode.
        if ((preferences.getString("pin", "") ?: "").isNotEmpty()) {
            val textInputLayout2 = findViewById<TextInputLayout>(R.id.textInputLayout2)
            textInputLayout2.visibility = View.GONE
            val textViewRepeat = findViewById<TextView>(R.id.textViewPin)
            textViewRepeat.visibility = View.GONE
            pinFound = true
        }
        findViewById<ImageButton>(R.id.buttonPinClose).setOnClickListener {
            this.let {
                val intent = Intent(this.applicationContext, EventSwitcherActivity::class.java)
                // CLEAR_TASK with NEW_TASK drops the whole current task rather than just this
                // screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent, null)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
            }
            allowFinish = true
            finish()
        }
        findViewById<MaterialButton>(R.id.buttonPin).setOnClickListener {
            AppUtils.hideKeyboard(this)
            findViewById<TextInputLayout>(R.id.textInputLayout1).error = null
            if (pinFound) {
                val hash = preferences.getString("pin", "")
                val salt = preferences.getString("salt", "")
                // The salt goes after the typed PIN, the same order used when saving. For PIN 1234
                // and salt s, "1234s" is hashed.
                if (hash != AppUtils.hashPin(findViewById<TextInputEditText>(R.id.editTextPin).text.toString() + salt)) {
                    AppUtils.showMessage(this, getString(R.string.error_incorrect_pin))
                    return@setOnClickListener
                }
            } else {
                // The 4-character minimum and the match check apply only when setting a PIN.
                // Verification checks nothing but the hash.
                if (findViewById<TextInputEditText>(R.id.editTextPin).text.toString().length < 4) {
                    findViewById<TextInputLayout>(R.id.textInputLayout1).error = getString(R.string.error_pin_to_short)
                    return@setOnClickListener
                }
                if (findViewById<TextInputEditText>(R.id.editTextPin).text.toString() != findViewById<TextInputEditText>(R.id.editTextPin2).text.toString()) {
                    findViewById<TextInputLayout>(R.id.textInputLayout1).error = getString(R.string.error_pin_wrong)
                    return@setOnClickListener
                }
                // A new salt each time means the same PIN stores a different hash whenever it is
                // set.
                val salt = UUID.randomUUID().toString()
                preferences.putString("salt", salt)
                preferences.putString("pin", AppUtils.hashPin(findViewById<TextInputEditText>(R.id.editTextPin).text.toString() + salt))
            }
            allowFinish = true
            // Only a correct or newly set PIN clears this flag. The close button and onStop leave
            // it as it was.
            MKApp.instance!!.shouldCheckLock = false
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<TextInputEditText>(R.id.editTextPin).clearFocus()
        findViewById<TextInputEditText>(R.id.editTextPin2).clearFocus()
    }

    /**
     * Leaving the foreground closes the lock screen outright.
     */
    override fun onStop() {
        super.onStop()
        allowFinish = true
        finish()
    }
}
