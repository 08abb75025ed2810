package app.sync;

import app.auth.ResponseListener;

/* Runs loadCalendar again on the MeetingRepository that owns the callback. */
public final class IdCallbackTask implements Runnable {
    public final MeetingRepository owner;
    public final int id;
    public final ResponseListener callback;

    @Override
    public final void run() {
        MeetingRepository owner = this.owner;
        int id = this.id;
        ResponseListener callback = this.callback;
        // loadCalendar runs again with the same id and
        // listener.
        owner.loadCalendar(id, callback);
    }

    public IdCallbackTask(MeetingRepository owner, int id, ResponseListener callback) {
        this.owner = owner;
        this.id = id;
        this.callback = callback;
    }
}
