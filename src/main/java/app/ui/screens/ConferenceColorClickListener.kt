package app.ui.screens

import android.graphics.Color
import android.view.View
import app.core.main.model.ConferenceInfo
import shared.helpers.common.ui.AppUtils

internal class ConferenceColorClickListener(
    private val fragment: ConferenceInfoFragment,
    private val conference: ConferenceInfo
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Black is used when app prefs are unavailable.
        AppUtils.showColorPicker(fragment, fragment.getAppPrefs()?.primaryColor ?: Color.BLACK, conference.colorKey)
    }
}
