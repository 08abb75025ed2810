package app.sync;

import app.auth.ResponseListener;

// Runs the request through the client that owns the callback.
public final class OwnerRunnable implements Runnable {

    public final ApiClient2 owner;
    /**
     * ResponseListener to invoke
     */
    public final ResponseListener request;

    public OwnerRunnable(ApiClient2 owner, ResponseListener request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final void run() {
        // Stores only the listener, so each run repeats the same request.
        this.owner.fetchWeather(this.request);
    }
}
