/*
 * Holds a client, two ints and a listener, so a setQuestionStatus call can be handed around as a
 * Runnable and made again later.
 */
package app.sync;

import app.auth.ResponseListener;

/* Runs setQuestionStatus again on the ApiClient2 that owns the callback. */
public final class IdPairTask implements Runnable {
    public final ApiClient2 owner;
    public final int first;
    public final int second;
    public final ResponseListener callback;

    @Override
    public final void run() {
        ApiClient2 owner = this.owner;
        int first = this.first;
        int second = this.second;
        ResponseListener callback = this.callback;
        // first and second are passed in the order they were stored, so swapping them in the
        // constructor changes the call.
        owner.setQuestionStatus(first, second, callback);
    }

    public IdPairTask(ApiClient2 owner, int first, int second, ResponseListener callback) {
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.callback = callback;
    }
}
