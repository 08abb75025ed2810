package app.auth;

public final class ResponseCallbackRunnable implements Runnable {
    public final RefreshAction action;
    public final ResponseListener listener;

    public ResponseCallbackRunnable(RefreshAction refreshAction, ResponseListener responseListener) {
        this.action = refreshAction;
        this.listener = responseListener;
    }

    /**
     * Calls the outer refreshUser later, with the listener fixed when this runnable is built.
     */
    @Override
    public void run() {
        RefreshAction refreshAction = this.action;
        ResponseListener responseListener = this.listener;
        refreshAction.outer.refreshUser(responseListener);
    }
}
