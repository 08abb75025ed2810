package app.sync;

import app.auth.ResponseListener;

/**
 * Deferred call that runs owner.syncBusinessCards again with the callback captured at construction.
 */
public final class FetchDataTask implements Runnable {
    public final MeetingRepository owner;
    public final ResponseListener callback;

    public FetchDataTask(MeetingRepository owner, ResponseListener callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MeetingRepository owner = this.owner;
        ResponseListener callback = this.callback;
        owner.syncBusinessCards(callback);
    }
}
