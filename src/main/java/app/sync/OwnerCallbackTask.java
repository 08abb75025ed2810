package app.sync;

import app.auth.ResponseListener;

/* Runs syncMeetings again on the MeetingRepository that owns the callback. */
public final class OwnerCallbackTask implements Runnable {
    public final MeetingRepository owner;
    public final ResponseListener callback;

    @Override
    public final void run() {
        MeetingRepository owner = this.owner;
        ResponseListener callback = this.callback;
        // The repeated sync reports to the original
        // listener.
        owner.syncMeetings(callback);
    }

    public OwnerCallbackTask(MeetingRepository owner, ResponseListener callback) {
        this.owner = owner;
        this.callback = callback;
    }
}
