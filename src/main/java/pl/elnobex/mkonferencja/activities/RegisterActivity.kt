/*
 * Hosts the registration fragment and returns the registered email to the caller. onCreate
 * resolves the bar colors and passes the intent's email, password, register type, privacy text and
 * accent color to a new RegisterFragment. The fragment reports back through onHeadlineSelected,
 * which sets the result and closes the screen.
 */
package pl.elnobex.mkonferencja.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.ContextCompat
import pl.mkonferencja.kikeevents.R
import app.base.BaseActivity
import pl.elnobex.mkonferencja.MKApp
import app.ui.screens.RegisterFragment

class RegisterActivity : BaseActivity(), RegisterFragment.OnHeadlineSelectedListener {
    /**
     * Resolved in onCreate from the active group, then appConfig, then color resources; they are
     * non-null after that.
     */
    var toolbarColor: Int? = null
    var statusBarColor: Int? = null
    var groupAccentColor: Int? = null

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    /**
     * Called by RegisterFragment once it has an email; it becomes the "email" extra with
     * RESULT_OK.
     */
    override fun onHeadlineSelected(email: String) {
        val resultIntent = Intent()
        // Add extras to the bundle
        resultIntent.putExtra("email", email)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        val group = MKApp.instance!!.settings.activeGroup
        if (group != null) {
            var c1 = group.colorPrimary
            // A "#" is added only when missing, so "1A2B3C" and "#1A2B3C" parse alike; malformed
            // values make Color.parseColor throw IllegalArgumentException.
            toolbarColor = Color.parseColor((if (c1.contains("#")) "" else "#") + c1)
            c1 = group.colorPrimaryDark
            statusBarColor = Color.parseColor((if (c1.contains("#")) "" else "#") + c1)
            c1 = group.colorAccent
            groupAccentColor = Color.parseColor((if (c1.contains("#")) "" else "#") + c1)
        }
        // Each color falls back separately, so only the missing ones are filled in.
        if (statusBarColor == null) {
            statusBarColor = appConfig?.primaryDarkColor ?: ContextCompat.getColor(this@RegisterActivity, R.color.primary)
        }
        if (toolbarColor == null) {
            toolbarColor = appConfig?.primaryColor ?: ContextCompat.getColor(this@RegisterActivity, R.color.primary2)
        }
        if (groupAccentColor == null) {
            groupAccentColor = appConfig?.accentColor ?: ContextCompat.getColor(this@RegisterActivity, R.color.accent2)
        }

        // Set status bar color
        window.statusBarColor = statusBarColor ?: Color.BLACK

        // Set action bar color
        if (supportActionBar != null) {
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(toolbarColor ?: Color.BLACK))
        }

        // Get all the important data from the intent
        val initialMail = getIntent().getStringExtra("email")
        val initialPass = getIntent().getStringExtra("password")
        // Defaults to 0 when the caller gives no "registerType" extra; the value is handed to the
        // fragment unchanged.
        val mode = getIntent().getIntExtra("registerType", 0)
        val privacy = getIntent().getStringExtra("privacy")
        // groupAccentColor has already passed the fallbacks above, so the button color passed to the
        // fragment is never null.
        val accent = groupAccentColor

        // Setup the fragment with register for provided parameters
        val registerFragment = RegisterFragment()
        // All fields are set on this instance before the transaction commits, because the fragment
        // is configured only through these properties.
        registerFragment.initialEmail = initialMail
        registerFragment.initialPassword = initialPass
        registerFragment.registerMode = mode
        registerFragment.privacyText = privacy
        registerFragment.buttonColor = accent
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // This runs on every onCreate, including recreation, so a new fragment always replaces
        // whatever is in R.id.container.
        fragmentTransaction.replace(R.id.container, registerFragment, null)
        fragmentTransaction.commit()

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setHomeButtonEnabled(true)
        }
    }

    /**
     * The Up button goes through finish, so no result is set and the slide animation plays.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
