/*
 * Handles taps on the three user-action buttons of SpeakerActivity; the index given at
 * construction picks chat (0), meeting (1) or business card (2). parent must be a SpeakerActivity,
 * and any other index throws. Chat and meeting each need a logged-in user, then show a progress
 * dialog and start fetchRooms or syncMeetings with a callback that holds the activity. The
 * business-card action shows either a dialog asking the user to fill in their card or one asking
 * whether to send it.
 */
package pl.elnobex.mkonferencja.activities

import android.view.View

import app.ui.callbacks.SpeakerActionCallback
import app.ui.callbacks.SpeakerCallback
import app.auth.UserService

import common.helpers.view.ui.AppUtils

import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

import unnamed.SpeakerBusinessCardAction

class SpeakerButtonListener(private val id: Int, private val parent: Any) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (id) {
            0 -> {
                val activity = parent as SpeakerActivity
                // Only an explicit false blocks the action; a null userSession lets it go on, as
                // if logged in.
                if (activity.userSession?.isLoggedIn == false) {
                    AppUtils.showMessage(activity, activity.getString(R.string.alert_chat_must_be_login))
                } else {
                    activity.run { showProgressDialog(getString(R.string.loading)) }
                    MKApp.instance!!.run { eventDatabase.fetchRooms(UserService.getGroupsArray(), SpeakerActionCallback(activity)) }
                }
            }
            1 -> {
                val activity = parent as SpeakerActivity
                if (activity.userSession?.isLoggedIn == false) {
                    AppUtils.showMessage(activity, activity.getString(R.string.alert_chat_must_be_login))
                } else {
                    activity.run { showProgressDialog(getString(R.string.loading)) }
                    MKApp.instance!!.run { logStore.syncMeetings(SpeakerCallback(activity)) }
                }
            }
            2 -> {
                val activity = parent as SpeakerActivity
                activity.run {
                    // With a session that is not logged in, a message is shown; otherwise an
                    // incomplete profile leads to the fill-card dialog with action 0, and a full
                    // profile to the send confirmation with action 1.
                    if (userSession != null && !(userSession as UserService).isLoggedIn) {
                        AppUtils.showMessage(this, getString(R.string.alert_chat_must_be_login))
                    } else if (!UserService.hasFullProfile()) {
                        AppUtils.showDialog(this, null, getString(R.string.alert_fill_your_business_card), getString(R.string.cancel), getString(R.string.ok), null, SpeakerBusinessCardAction(0, this), null, null, null, false)
                    } else {
                        AppUtils.showDialog(this, null, getString(R.string.alert_send_business_card), getString(R.string.no), getString(R.string.yes), null, SpeakerBusinessCardAction(1, this), null, null, null, false)
                    }
                }
            }
            else -> throw NullPointerException()
        }
    }
}
