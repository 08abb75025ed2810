package app.sync;

import app.auth.ResponseListener;

/**
 * Runnable that calls owner.deleteBusinessCard with the index and callback fixed when it was
 * constructed.
 */
public final class NotifyRunnable implements Runnable {
    public final MeetingRepository owner;
    public final int index;
    public final ResponseListener callback;

    public NotifyRunnable(MeetingRepository owner, int index, ResponseListener callback) {
        this.owner = owner;
        this.index = index;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MeetingRepository owner = this.owner;
        int index = this.index;
        ResponseListener callback = this.callback;
        owner.deleteBusinessCard(index, callback);
    }
}
