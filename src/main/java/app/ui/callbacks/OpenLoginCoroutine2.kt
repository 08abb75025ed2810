/*
 * Opens the login screen for the conference whose slug is stored in the app's account info. The
 * settings lookup runs on the IO dispatcher, and the intent is built and started after returning
 * to the caller's context. If no conference matches the slug, nothing is started. The conference,
 * the current activity title and two boolean flags travel as extras, and a slide animation
 * replaces the default transition.
 */
package app.ui.callbacks

import android.content.Intent
import app.model.Conference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import app.base.BaseActivity
import pl.elnobex.mkonferencja.activities.LoginActivity

suspend fun BaseActivity.openLogin2() {
    var conference: Conference? = null
    withContext(Dispatchers.IO) {
        conference = MKApp.instance!!.settings.findConferenceBySlug(MKApp.instance!!.accountInfo.slug)
    }
    conference?.let {
        val intent = Intent(this@openLogin2, LoginActivity::class.java)
        intent.putExtra("showBack", true)
        intent.putExtra("confColors", true)
        intent.putExtra("conference", it)
        intent.putExtra("title", this@openLogin2.title)
        startActivity(intent, null)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }
}
