/*
 * Shows the error_session_logout string as a toast in the UserService's application context.
 * Wrapping it as a Runnable lets it be posted to a handler on a looper thread, which Android
 * toasts need.
 */
package app.auth;

import android.content.Context;

import app.sync.AppUtils;

import pl.mkonferencja.kikeevents.R;

public final class ShowLogoutErrorRunnable implements Runnable {
    public final UserService userService;

    public ShowLogoutErrorRunnable(UserService userService) {
        this.userService = userService;
    }

    @Override
    public void run() {
        UserService userService = this.userService;
        Context context = userService.appContext;
        AppUtils.showToast(context, context.getString(R.string.error_session_logout));
    }
}
