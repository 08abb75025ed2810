/*
 * Moves the splash flow forward for a given conference, with kind choosing the route. Kind 0 calls
 * checkUserThenInit with the flag set to true. Kind 1 shows a checking-in progress, refreshes the
 * user through UserService, and leaves SplashResponseHandler to continue with the same activity
 * and conference once the reply arrives.
 */
package unnamed;

import app.ui.callbacks.SplashResponseHandler;
import app.model.Conference;
import app.auth.UserService;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import pl.mkonferencja.kikeevents.R;
import pl.elnobex.mkonferencja.activities.SplashActivity;

public final class SplashCheckInAction extends Lambda<Unit> implements Function0<Unit> {
    // 0 continues directly, 1 checks in first
    public final int kind;

    /**
     * Stored as Object and cast to SplashActivity in both branches.
     */
    public final Object activity;

    /**
     * Despite its name, this holds the Conference that is passed on to the splash logic.
     */
    public final Object attendee;

    public SplashCheckInAction(int kind, Object activity, Object attendee) {
        super(0);

        this.kind = kind;
        this.activity = activity;
        this.attendee = attendee;
    }

    @Override
    public final Unit invoke() {
        Unit unit = Unit.INSTANCE;

        switch (kind) {
            case 0: {
                ((SplashActivity) activity).checkUserThenInit(((SplashActivity) activity), ((Conference) attendee), true);
                return unit;
            }
            case 1: {
                SplashActivity activity2 = ((SplashActivity) activity);
                Conference attendee2 = ((Conference) attendee);
                // Fails fast with a NullPointerException before the service is built or progress
                // is shown if the activity is null.
                Objects.requireNonNull(activity2);
                UserService userService = new UserService(activity2);
                String checkingIn = activity2.getString(R.string.checking_in);
                // Progress goes up before refreshUser so that it covers the request.
                // SplashResponseHandler is then responsible for what follows.
                activity2.showProgress(checkingIn);
                userService.refreshUser(new SplashResponseHandler(activity2, attendee2));
                return unit;
            }
            default: {
                // Kinds other than 0 and 1 throw a NullPointerException.
                throw null;
            }
        }
    }
}
