/*
 * Runnable that, when run, asks its ApiClient2 owner to fetch participants and report the result
 * to the stored listener.
 */
package app.sync;

import app.auth.ResponseListener;

public final class ResultDispatcher implements Runnable {

    public final ResponseListener callback;
    public final ApiClient2 owner;

    public ResultDispatcher(final ApiClient2 syncCallback, final ResponseListener listener) {
        owner = syncCallback;
        callback = listener;
    }

    @Override
    public final void run() {
        owner.fetchParticipants(callback);
    }
}
