/*
 * Defers a security-code check. The constructor captures the service, email, code and listener,
 * and run later passes them unchanged to UserService.checkSecurityCode on whichever thread
 * executes it.
 */
package app.auth;

public final class AuthActionRunnable implements Runnable {
    public final UserService action;
    public final String email;
    public final String code;
    public final ResponseListener listener;

    /**
     * The fields are final, so running the same instance twice repeats the identical check.
     */
    public AuthActionRunnable(UserService checkCodeAction, String email, String code, ResponseListener responseListener) {
        this.action = checkCodeAction;
        this.email = email;
        this.code = code;
        this.listener = responseListener;
    }

    @Override
    public void run() {
        UserService checkCodeAction = this.action;
        String email = this.email;
        String code = this.code;
        ResponseListener responseListener = this.listener;
        checkCodeAction.checkSecurityCode(email, code, responseListener);
    }
}
