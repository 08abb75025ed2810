package app.sync;

import app.auth.ResponseListener;

// Runs the indexed request through the client that owns the callback.
public final class IndexedRunnable implements Runnable {
    /**
     * Repository that runs the request
     */
    public final MeetingRepository owner;
    public final int index;
    public final ResponseListener request;

    public IndexedRunnable(MeetingRepository owner, int index, ResponseListener request) {
        this.owner = owner;
        this.index = index;
        this.request = request;
    }

    @Override
    public final void run() {
        // Keeps the index and listener so the same request can be repeated later through the
        // owner's loadCalendar.
        this.owner.loadCalendar(this.index, this.request);
    }
}
