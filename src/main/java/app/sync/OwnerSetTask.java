package app.sync;

import app.auth.ResponseListener;

/**
 * Defers owner.outer.reset(callback); nothing is checked at construction, so a null owner fails in
 * run.
 */
public final class OwnerSetTask implements Runnable {

    public final SetHost owner;

    public final ResponseListener callback;

    @Override
    public final void run() {
        SetHost loader = owner;
        ResponseListener cb = callback;
        loader.outer.reset(cb);
    }

    public OwnerSetTask(SetHost owner, ResponseListener callback) {
        this.owner = owner;
        this.callback = callback;
    }
}
