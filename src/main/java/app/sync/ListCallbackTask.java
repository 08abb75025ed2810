package app.sync;

import app.auth.ResponseListener;

/**
 * Runs {@code refreshConfig} on the owner's {@link AppConfig} with the given listener.
 */
public final class ListCallbackTask implements Runnable {
    public ListCallbackTask(AppConfig owner, ResponseListener callback) {
        this.owner = owner;
        this.callback = callback;
    }

    public final AppConfig owner;
    public final ResponseListener      callback;

    @Override
    public final void run() {
        // owner.appConfig is read when run() executes, so the config current at that moment is
        // refreshed.
        owner.refreshConfig(callback);
    }
}
