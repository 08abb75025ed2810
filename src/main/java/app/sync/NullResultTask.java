/*
 * When run, reports success with a null result to its listener, so that listener must handle a
 * null value.
 */
package app.sync;

import app.auth.ResponseListener;

public final class NullResultTask implements Runnable {
    public final ResponseListener callback;

    @Override
    public final void run() {
        this.callback.onSuccess(null);
    }

    public NullResultTask(ResponseListener responseListener) {
        this.callback = responseListener;
    }
}
