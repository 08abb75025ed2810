package app.sync;

import app.auth.ResponseListener;

/**
 * Defers fetchRegistrationData on the owner with the captured request until run.
 */
public final class FinishRunnable implements Runnable {

    public final RegistrationApi owner;
    public final ResponseListener request;

    @Override
    public final void run() {
        this.owner.fetchRegistrationData(this.request);
    }

    public FinishRunnable(RegistrationApi owner, ResponseListener request) {
        this.owner = owner;
        this.request = request;
    }
}
