/*
 * Suspend extension that loads the active group's conferences on the IO dispatcher, then shows the
 * conference switcher only when there are two or more. It labels the switcher's button with the
 * name of the conference whose slug matches the account's. The view updates run after withContext
 * on the caller's dispatcher, so it must be called from the main thread.
 */
package app.ui.screens

import android.text.TextUtils
import android.view.View
import android.widget.Button
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.sync.ConferenceRepository
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.fragments.NavigationDrawerFragment

suspend fun NavigationDrawerFragment.switchConferences() {
    val conferences = withContext(Dispatchers.IO) {
        MKApp.instance!!.settings.getConferencesForGroup(ConferenceRepository.activeGroupGuid(false))
    }

    // A null switcherPosition or any value other than 0 selects viewMulti2.
    val multi1 = appPrefs?.switcherPosition == 0
    val hostViewMulti = if (multi1) findViewCached(R.id.viewMulti1) else findViewCached(R.id.viewMulti2)

    // A null list counts as size 0, so zero or one conference hides the switcher; for example, 2
    // shows it.
    if ((conferences?.size ?: 0) <= 1) {
        hostViewMulti?.visibility = View.GONE
    } else {
        hostViewMulti?.visibility = View.VISIBLE
    }

    for (conf in conferences.orEmpty()) {
        // TextUtils.equals counts two null slugs as a match. If several conferences match, the
        // last one sets the label.
        val found = TextUtils.equals(conf.slug, MKApp.instance!!.accountInfo.slug)

        if (found) {
            val button = hostViewMulti?.findViewById<Button>(R.id.buttonChangeConf)
            button?.text = conf.name
        }
    }
}
