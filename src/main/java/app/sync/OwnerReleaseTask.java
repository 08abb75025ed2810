package app.sync;

import app.auth.ResponseListener;

/**
 * Defers owner.outer.fetchConference(callback) to whichever thread runs this task.
 */
public final class OwnerReleaseTask implements Runnable {

    public final ApiClient2.ConferenceLoader owner;

    public final ResponseListener callback;

    @Override
    public final void run() {
        ApiClient2.ConferenceLoader loader = owner;
        ResponseListener cb = callback;
        loader.outer.fetchConference(cb);
    }

    /**
     * Nothing is checked here, so a null owner fails only when run is called.
     */
    public OwnerReleaseTask(ApiClient2.ConferenceLoader owner, ResponseListener callback) {
        this.owner = owner;
        this.callback = callback;
    }
}
