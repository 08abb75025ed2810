/*
 * Defers a security-code check made through UserService.checkSecurityCodeWithApi. The email, code
 * and listener are captured at construction and forwarded unchanged when run executes on whatever
 * thread runs it.
 */
package app.auth;

public final class AuthActionRunnable2 implements Runnable {
    public final UserService action;
    public final String email;
    public final String code;
    public final ResponseListener listener;

    public AuthActionRunnable2(UserService checkCodeApiAction, String email, String code, ResponseListener responseListener) {
        this.action = checkCodeApiAction;
        this.email = email;
        this.code = code;
        this.listener = responseListener;
    }

    @Override
    public void run() {
        UserService checkCodeApiAction = this.action;
        String email = this.email;
        String code = this.code;
        ResponseListener responseListener = this.listener;
        checkCodeApiAction.checkSecurityCodeWithApi(email, code, responseListener);
    }
}
