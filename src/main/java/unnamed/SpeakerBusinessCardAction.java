/*
 * Performs a business-card action from a SpeakerActivity, chosen by kind. Kind 0 opens
 * BusinessCardActivity with a slide-in transition. Kind 1 shows a sending progress, then sends the
 * business card through the application's log store using the displayed speaker's id, and
 * BusinessCardCallback receives the activity to react to the reply.
 */
package unnamed;

import android.content.Intent;

import app.ui.callbacks.BusinessCardCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import pl.mkonferencja.kikeevents.R;
import pl.elnobex.mkonferencja.MKApp;
import pl.elnobex.mkonferencja.activities.BusinessCardActivity;
import pl.elnobex.mkonferencja.activities.SpeakerActivity;

public final class SpeakerBusinessCardAction extends Lambda<Unit> implements Function0<Unit> {
    // 0 opens the own business card, 1 sends it to the speaker
    public final int kind;

    /**
     * Stored as Object and cast to SpeakerActivity on each invoke.
     */
    public final Object activity;

    public SpeakerBusinessCardAction(int kind, Object activity) {
        super(0);

        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Unit invoke() {
        Unit unit = Unit.INSTANCE;

        switch (kind) {
            case 0: {
                SpeakerActivity activity2 = ((SpeakerActivity) activity);

                // Navigation only happens for a non-null activity. Otherwise invoke just returns
                // Unit.
                if (activity2 != null) {
                    Intent intent = new Intent(activity2, BusinessCardActivity.class);
                    activity2.startActivity(intent, null);
                    // Called after startActivity so that the slide animations apply to this launch
                    // instead of the default one.
                    activity2.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
                }
                return unit;
            }
            case 1: {
                SpeakerActivity activity3 = ((SpeakerActivity) activity);
                // Progress is shown first, so it is already visible while the speaker id is read
                // and the request is sent.
                activity3.showProgress(R.string.sending);
                MKApp currentContext = MKApp.instance;
                // The id comes from the speaker currently held by the activity, so it targets
                // whoever the screen shows.
                int speakerId = activity3.getSpeaker().id;
                currentContext.getLogStore().sendBusinessCard(speakerId, new BusinessCardCallback(activity3));
                return unit;
            }
            default: {
                // An unexpected kind throws a NullPointerException through throw null.
                throw null;
            }
        }
    }
}
