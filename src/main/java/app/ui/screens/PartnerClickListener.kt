/*
 * Opens a partner's contact channels from the partner detail screen; the mode is fixed when
 * PartnerDetailFragment attaches the listener to each button. The URL modes call UiUtils.openUrl,
 * tinted with the app config's primary colour, or with R.color.primary when no config is loaded.
 * Mode 4 starts an email and mode 8 a phone call. The partner is read from the fragment at click
 * time, not at construction.
 */
package app.ui.screens

import android.view.View
import androidx.core.content.ContextCompat
import app.sync.DatabaseHelper
import app.util.UiUtils
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

internal class PartnerClickListener(
    private val mode: Int,
    private val fragment: PartnerDetailFragment
) : View.OnClickListener {
    /**
     * Modes must match those passed in PartnerDetailFragment.onViewCreated: 0 Facebook, 1 Twitter,
     * 2 link button, 3 link row, 4 email, 5 LinkedIn, 6 Instagram, 7 YouTube, 8 phone.
     */
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val color =
                    MKApp.instance!!.appConfig?.primaryColor
                        ?: ContextCompat.getColor(MKApp.instance!!, R.color.primary)
                UiUtils.openUrl(
                    fragment,
                    color,
                    fragment.partner?.socialFacebook
                )
            }
            1 -> {
                val color =
                    MKApp.instance!!.appConfig?.primaryColor
                        ?: ContextCompat.getColor(MKApp.instance!!, R.color.primary)
                UiUtils.openUrl(
                    fragment,
                    color,
                    fragment.partner?.socialTwitter
                )
            }
            2 -> {
                val color =
                    MKApp.instance!!.appConfig?.primaryColor
                        ?: ContextCompat.getColor(MKApp.instance!!, R.color.primary)
                UiUtils.openUrl(
                    fragment,
                    color,
                    fragment.partner?.link
                )
            }
            // Modes 2 and 3 both open partner.link; mode 3 is attached to the whole link row, so
            // tapping the shortened host text opens the same link.
            3 -> {
                val color =
                    MKApp.instance!!.appConfig?.primaryColor
                        ?: ContextCompat.getColor(MKApp.instance!!, R.color.primary)
                UiUtils.openUrl(
                    fragment,
                    color,
                    fragment.partner?.link
                )
            }
            // A missing address is passed as an empty string, together with the conference name
            // read from DatabaseHelper.
            4 -> UiUtils.sendEmail(
                fragment,
                fragment.partner?.socialEmail ?: "",
                DatabaseHelper.getConference().name
            )
            5 -> {
                val color =
                    MKApp.instance!!.appConfig?.primaryColor
                        ?: ContextCompat.getColor(MKApp.instance!!, R.color.primary)
                UiUtils.openUrl(
                    fragment,
                    color,
                    fragment.partner?.socialLinkedIn
                )
            }
            6 -> {
                val color =
                    MKApp.instance!!.appConfig?.primaryColor
                        ?: ContextCompat.getColor(MKApp.instance!!, R.color.primary)
                UiUtils.openUrl(
                    fragment,
                    color,
                    fragment.partner?.socialInstagram
                )
            }
            7 -> {
                val color =
                    MKApp.instance!!.appConfig?.primaryColor
                        ?: ContextCompat.getColor(MKApp.instance!!, R.color.primary)
                UiUtils.openUrl(
                    fragment,
                    color,
                    fragment.partner?.socialYouTube
                )
            }
            // A missing phone number is passed as the string "0".
            8 -> UiUtils.callPhone(
                fragment,
                fragment.partner?.socialPhone ?: "0"
            )
        }
    }
}
