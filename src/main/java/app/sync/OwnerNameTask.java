/*
 * Holds a RegistrationApi, a string and a listener until run, which hands them over unchanged;
 * repeated runs repeat the call.
 */
package app.sync;

import app.auth.ResponseListener;

/**
 * Defers owner.increaseStep(text, callback) to whichever thread runs this task.
 */
public final class OwnerNameTask implements Runnable {

    public final RegistrationApi owner;

    public final String text;

    public final ResponseListener callback;

    @Override
    public final void run() {
        RegistrationApi loader = owner;
        String s = text;
        ResponseListener cb = callback;
        loader.increaseStep(s, cb);
    }

    /**
     * References are stored as given, without null checks, so a null owner fails only inside run.
     */
    public OwnerNameTask(RegistrationApi owner, String text, ResponseListener callback) {
        this.owner = owner;
        this.text = text;
        this.callback = callback;
    }
}
