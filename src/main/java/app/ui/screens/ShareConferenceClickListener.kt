/*
 * Click handler that reads the current conference from DatabaseHelper at click time and shares its
 * social email and name.
 */
package app.ui.screens

import android.view.View
import app.sync.DatabaseHelper
import shared.helpers.common.ui.AppUtils

internal class ShareConferenceClickListener(
    private val fragment: ConferenceInfoFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val conference1 = DatabaseHelper.getConference()
        AppUtils.shareConference(fragment, conference1.socialEmail, conference1.name)
    }
}
