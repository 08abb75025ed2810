/*
 * Keeps an ApiClient2 and a listener until run; nothing is checked at construction, so a null
 * owner throws NullPointerException only when the task runs.
 */
package app.sync;

import app.auth.ResponseListener;

/**
 * Defers owner.fetchConference(callback) to whichever thread runs this task.
 */
public final class OwnerReleaseTask implements Runnable {

    public final ApiClient2 owner;

    public final ResponseListener callback;

    @Override
    public final void run() {
        ApiClient2 loader = owner;
        ResponseListener cb = callback;
        loader.fetchConference(cb);
    }

    public OwnerReleaseTask(ApiClient2 owner, ResponseListener callback) {
        this.owner = owner;
        this.callback = callback;
    }
}
