package app.sync;

import app.auth.ResponseListener;

/* Runs syncMeetings again on the MeetingRepository that owns the callback. */
public final class OwnerCallbackTask implements Runnable {
    public final MeetingRepository.MeetingsCallback owner;
    public final ResponseListener callback;

    @Override
    public final void run() {
        MeetingRepository.MeetingsCallback owner = this.owner;
        ResponseListener callback = this.callback;
        // this$0 is the enclosing MeetingRepository. The repeated sync reports to the original
        // listener.
        owner.this$0.syncMeetings(callback);
    }

    public OwnerCallbackTask(MeetingRepository.MeetingsCallback owner, ResponseListener callback) {
        this.owner = owner;
        this.callback = callback;
    }
}
