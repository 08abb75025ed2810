package app.sync;

import app.auth.ResponseListener;

/**
 * Defers finish on the callback's outer object with the captured request until run.
 */
public final class FinishRunnable implements Runnable {

    public final FinishApi.FinishCallback owner;
    public final ResponseListener request;

    @Override
    public final void run() {
        this.owner.outer.finish(this.request);
    }

    public FinishRunnable(FinishApi.FinishCallback owner, ResponseListener request) {
        this.owner = owner;
        this.request = request;
    }
}
