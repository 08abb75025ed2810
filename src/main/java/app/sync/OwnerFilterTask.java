package app.sync;

import app.auth.ResponseListener;

/**
 * Defers owner.fetchSurveys(callback); a null owner surfaces only when run is called.
 */
public final class OwnerFilterTask implements Runnable {

    public final SurveyApi owner;

    public final ResponseListener callback;

    @Override
    public final void run() {
        SurveyApi loader = owner;
        ResponseListener cb = callback;
        loader.fetchSurveys(cb);
    }

    public OwnerFilterTask(SurveyApi owner, ResponseListener callback) {
        this.owner = owner;
        this.callback = callback;
    }
}
