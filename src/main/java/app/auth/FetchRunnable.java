/*
 * Defers UserService.fetchUserWithTags. The listener captured at construction is passed through
 * unchanged when run executes, on whatever thread runs this runnable.
 */
package app.auth;

public final class FetchRunnable implements Runnable {
    public final UserService action;
    public final ResponseListener listener;

    public FetchRunnable(UserService fetchAction, ResponseListener responseListener) {
        this.action = fetchAction;
        this.listener = responseListener;
    }

    @Override
    public void run() {
        UserService fetchAction = this.action;
        ResponseListener responseListener = this.listener;
        fetchAction.fetchUserWithTags(responseListener);
    }
}
