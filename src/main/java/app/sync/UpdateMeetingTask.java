package app.sync;

import app.auth.ResponseListener;

/* Runs updateMeeting again on the MeetingRepository that owns the callback. */
public final class UpdateMeetingTask implements Runnable {
    public final MeetingRepository owner;
    public final int meetingId;
    public final String desc;
    public final int start;
    public final int end;
    public final int placeId;
    public final int status;
    public final ResponseListener callback;

    @Override
    public final void run() {
        // start, end, placeId and status are all ints passed by position. Keep this order matched
        // to updateMeeting's parameters.
        owner.updateMeeting(meetingId, desc, start, end, placeId, status, callback);
    }

    public UpdateMeetingTask(MeetingRepository owner, int meetingId, String desc, int start, int end, int placeId, int status, ResponseListener callback) {
        this.owner = owner;
        this.meetingId = meetingId;
        this.desc = desc;
        this.start = start;
        this.end = end;
        this.placeId = placeId;
        this.status = status;
        this.callback = callback;
    }
}
