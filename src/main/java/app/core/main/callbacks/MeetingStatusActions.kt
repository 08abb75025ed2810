package app.core.main.callbacks

import pl.elnobex.mkonferencja.activities.MeetingPreviewActivity

/** Accepts the previewed meeting (status 1) once the user confirms. */
class AcceptMeetingAction(private val activity: MeetingPreviewActivity) : () -> Unit {
    override fun invoke() {
        activity.sendMeetingStatus(1)
    }
}

/**
 * Turns down the previewed meeting once the user confirms: an accepted meeting (meeting status 1) is
 * cancelled (status 4), any other one is rejected (status 3).
 */
class RejectMeetingAction(private val activity: MeetingPreviewActivity) : () -> Unit {
    override fun invoke() {
        activity.sendMeetingStatus(if (activity.meeting?.meetingStatus == 1) 4 else 3)
    }
}
