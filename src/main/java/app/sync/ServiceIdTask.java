/*
 * When run, calls sendBusinessCard with the stored id and listener.
 */
package app.sync;

import app.auth.ResponseListener;

public final class ServiceIdTask implements Runnable {
    public final RequestCallback api;
    public final int id;
    public final ResponseListener callback;

    @Override
    public final void run() {
        RequestCallback api = this.api;
        int id = this.id;
        ResponseListener callback = this.callback;
        // The client is reached through the api field of the stored RequestCallback rather than
        // being held directly.
        api.api.sendBusinessCard(id, callback);
    }

    public ServiceIdTask(RequestCallback requestCallback, int id, ResponseListener responseListener) {
        this.api = requestCallback;
        this.id = id;
        this.callback = responseListener;
    }
}
