/*
 * Defers UserService.resetPassword. The type, email and listener are captured at construction and
 * passed unchanged when run executes, so the reset request can be queued and run later on any
 * thread that executes it.
 */
package app.auth;

public final class SearchRunnable implements Runnable {
    public final UserService action;
    public final int type;
    public final String email;
    public final ResponseListener listener;

    public SearchRunnable(UserService resetAction, int type, String email, ResponseListener responseListener) {
        this.action = resetAction;
        this.type = type;
        this.email = email;
        this.listener = responseListener;
    }

    @Override
    public void run() {
        UserService resetAction = this.action;
        int type = this.type;
        String email = this.email;
        ResponseListener responseListener = this.listener;
        resetAction.resetPassword(type, email, responseListener);
    }
}
