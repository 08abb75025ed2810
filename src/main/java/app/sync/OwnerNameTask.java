package app.sync;

import app.auth.ResponseListener;

/**
 * Defers owner.outer.setName(text, callback) to whichever thread runs this task.
 */
public final class OwnerNameTask implements Runnable {

    public final NameHost owner;

    public final String text;

    public final ResponseListener callback;

    @Override
    public final void run() {
        NameHost loader = owner;
        String s = text;
        ResponseListener cb = callback;
        loader.outer.setName(s, cb);
    }

    /**
     * A null owner is not rejected here and fails only once run is called.
     */
    public OwnerNameTask(NameHost owner, String text, ResponseListener callback) {
        this.owner = owner;
        this.text = text;
        this.callback = callback;
    }
}
