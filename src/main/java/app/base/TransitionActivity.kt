/*
 * Activity base that slides out to the right on finish and removes the action bar's shadow,
 * repeating BaseActivity's locale and color setup in onCreate.
 */
package app.base

import android.annotation.SuppressLint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import app.sync.LocaleUtils
import pl.mkonferencja.kikeevents.R

@SuppressLint("Registered")
open class TransitionActivity : BaseActivity() {

    /**
     * The transition is set after super.finish, so it applies to the transition just requested.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        LocaleUtils.applyLocale(this)
        super.onCreate(savedInstanceState)
        appConfig?.let { config ->
            window.statusBarColor = config.primaryDarkColor
            supportActionBar?.run { setBackgroundDrawable(ColorDrawable(config.primaryColor)) }
        }
        supportActionBar?.run { elevation = 0f }
    }
}
