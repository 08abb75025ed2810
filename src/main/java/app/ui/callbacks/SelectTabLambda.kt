/*
 * Sends meeting status 4 when the loaded meeting has status 1. Otherwise it sends status 3,
 * including when no meeting is loaded.
 */
package app.ui.callbacks

import pl.elnobex.mkonferencja.activities.MeetingPreviewActivity

internal class SelectTabLambda(private val activity: MeetingPreviewActivity) : Function0<Unit> {
	
	override fun invoke() {
		val meeting = activity.meeting
		if (meeting != null && meeting.meetingStatus == 1) {
			activity.sendMeetingStatus(4)
		} else {
			activity.sendMeetingStatus(3)
		}
	}
}
