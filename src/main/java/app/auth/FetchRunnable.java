package app.auth;

public final class FetchRunnable implements Runnable {
    public final FetchAction action;
    public final ResponseListener listener;

    public FetchRunnable(FetchAction fetchAction, ResponseListener responseListener) {
        this.action = fetchAction;
        this.listener = responseListener;
    }

    /**
     * Calls the outer fetchUserWithTags later, with the listener fixed when this runnable is
     * built.
     */
    @Override
    public void run() {
        FetchAction fetchAction = this.action;
        ResponseListener responseListener = this.listener;
        fetchAction.outer.fetchUserWithTags(responseListener);
    }
}
