/*
 * Click handler that opens the conference link through AppUtils.openUrl, using the primary color
 * from app prefs, or black when the prefs or that color are null.
 */
package app.ui.screens

import android.graphics.Color
import android.view.View
import app.model.Conference2
import shared.helpers.common.ui.AppUtils

internal class ConferenceColorClickListener(
    private val fragment: ConferenceInfoFragment,
    private val conference: Conference2
) : View.OnClickListener {
    override fun onClick(v: View?) {
        AppUtils.openUrl(fragment, fragment.getAppPrefs()?.primaryColor ?: Color.BLACK, conference.link)
    }
}
