/*
 * Runs one of two business-card actions for a ProfileActivity, with kind choosing which. Kind 0
 * opens BusinessCardActivity with a slide transition. Kind 1 shows a sending progress and asks the
 * app's log store to send the business card for the current user id, and
 * ProfileBusinessCardCallback handles the reply with the activity in hand.
 */
package unnamed;

import android.content.Intent;

import app.ui.callbacks.ProfileBusinessCardCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import pl.mkonferencja.kikeevents.R;
import pl.elnobex.mkonferencja.MKApp;
import pl.elnobex.mkonferencja.activities.BusinessCardActivity;
import pl.elnobex.mkonferencja.activities.ProfileActivity;

public final class ProfileBusinessCardAction extends Lambda<Unit> implements Function0<Unit> {
    // 0 opens the own business card, 1 sends it
    public final int kind;

    /**
     * Held as Object and cast to ProfileActivity inside invoke, so it must be a ProfileActivity.
     */
    public final Object activity;

    public ProfileBusinessCardAction(int kind, Object activity) {
        super(0);

        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Unit invoke() {
        Unit unit = Unit.INSTANCE;

        switch (kind) {
            case 0: {
                ProfileActivity activity2 = ((ProfileActivity) activity);

                // A null activity skips navigation, and invoke still returns Unit.
                if (activity2 != null) {
                    Intent intent = new Intent(activity2, BusinessCardActivity.class);
                    activity2.startActivity(intent, null);
                    // overridePendingTransition comes right after startActivity so that these
                    // slide animations replace the default transition.
                    activity2.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
                }
                return unit;
            }
            case 1: {
                ProfileActivity activity3 = ((ProfileActivity) activity);
                int userId = activity3.getCurrentUserId();
                // The user id is read before progress is shown, and progress is shown before the
                // request starts so that it covers the whole send.
                activity3.showProgress(R.string.sending);
                // The application singleton MKApp.instance supplies the log store that performs
                // the send.
                MKApp currentContext = MKApp.instance;
                currentContext.getLogStore().sendBusinessCard(userId, new ProfileBusinessCardCallback(activity3));
                return unit;
            }
            default: {
                // Kinds other than 0 and 1 throw a NullPointerException.
                throw null;
            }
        }
    }
}
