/*
 * Defers UserService.refreshUser. run forwards the captured listener unchanged, so running the
 * same instance again repeats the same refresh.
 */
package app.auth;

public final class ResponseCallbackRunnable implements Runnable {
    public final UserService action;
    public final ResponseListener listener;

    public ResponseCallbackRunnable(UserService refreshAction, ResponseListener responseListener) {
        this.action = refreshAction;
        this.listener = responseListener;
    }

    @Override
    public void run() {
        UserService refreshAction = this.action;
        ResponseListener responseListener = this.listener;
        refreshAction.refreshUser(responseListener);
    }
}
