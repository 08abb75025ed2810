package app.sync;

import app.auth.ResponseListener;

/* Runs loadCalendar again on the MeetingRepository that owns the callback. */
public final class IdCallbackTask implements Runnable {
    public final MeetingRepository.CalendarCallback owner;
    public final int id;
    public final ResponseListener callback;

    @Override
    public final void run() {
        MeetingRepository.CalendarCallback owner = this.owner;
        int id = this.id;
        ResponseListener callback = this.callback;
        // this$0 is the enclosing MeetingRepository. loadCalendar runs again with the same id and
        // listener.
        owner.this$0.loadCalendar(id, callback);
    }

    public IdCallbackTask(MeetingRepository.CalendarCallback owner, int id, ResponseListener callback) {
        this.owner = owner;
        this.id = id;
        this.callback = callback;
    }
}
