package app.sync;

import app.auth.ResponseListener;

/**
 * Defers performAction on the callback's api, with the captured index and request, until run.
 */
public final class ActionRunnable implements Runnable {

    public final ActionCallback owner;
    public final int index;
    public final ResponseListener request;

    @Override
    public final void run() {
        this.owner.api.performAction(this.index, this.request);
    }

    public ActionRunnable(ActionCallback owner, int index, ResponseListener request) {
        this.owner = owner;
        this.index = index;
        this.request = request;
    }
}
