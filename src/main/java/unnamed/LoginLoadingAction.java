package unnamed;

import app.ui.callbacks.LoginSuccessCallback2;
import app.auth.UserService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import pl.mkonferencja.kikeevents.R;
import pl.elnobex.mkonferencja.activities.LoginActivity;

/**
 * Zero-argument Kotlin lambda, where super(0) records the arity.
 */
public final class LoginLoadingAction extends Lambda<Unit> implements Function0<Unit> {
    // 0 closes the screen, 1 shows the loader and refreshes the user
    public final int kind;

    public final Object activity;

    public LoginLoadingAction(int kind, Object activity) {
        super(0);

        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Unit invoke() {
        Unit unit = Unit.INSTANCE;

        switch (kind) {
            case 0: {
                ((LoginActivity) activity).finish();
                return unit;
            }
            case 1: {
                // The loader is shown before the refresh starts so it covers the request.
                // LoginSuccessCallback2 takes the reply.
                LoginActivity activity2 = ((LoginActivity) activity);
                String loginLabel = activity2.getString(R.string.login_loader);
                activity2.showProgressDialog(loginLabel);
                new UserService(activity2).refreshUser(new LoginSuccessCallback2(activity2));
                return unit;
            }
            // Kinds other than 0 and 1 throw NullPointerException.
            default: {
                throw null;
            }
        }
    }
}
