/*
 * Handles the two splash-screen buttons of a SplashActivity, with kind selecting the button. Kind
 * 0 hides the keyboard and reads the typed guid, then either shakes the guid card when the text is
 * empty or passes the guid to checkConferenceCode. Kind 1 launches QRActivity through the
 * activity's inputLauncher, so the scan result goes to whatever callback that launcher was
 * registered with.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.card.MaterialCardView;

import app.util.AppUtils;

import pl.mkonferencja.kikeevents.R;
import pl.elnobex.mkonferencja.activities.QRActivity;
import pl.elnobex.mkonferencja.activities.SplashActivity;

public final class SplashClickListener implements View.OnClickListener {
    // 0 submits the typed guid, 1 opens the QR scanner
    public final int kind;

    /**
     * Cast to SplashActivity on each click to reach its views, launcher and checks.
     */
    public final Object activity;

    public SplashClickListener(int kind, Object activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                // The keyboard is dismissed before anything else, so it closes whether the card
                // shakes or the code check proceeds.
                AppUtils.INSTANCE.hideKeyboard(((SplashActivity) activity));
                AppCompatEditText view2 = (AppCompatEditText) ((SplashActivity) activity).findViewById(R.id.editTextGuid);
                // If the field is not found, valueOf yields the four-character text "null", which
                // passes the length check and goes on to checkConferenceCode.
                String guid = String.valueOf(view2 == null ? null : view2.getText());

                // Empty input never reaches checkConferenceCode. The guid card shakes instead, and nothing
                // happens if the card view is absent.
                if (guid.length() <= 0) {
                    SplashActivity currentContext = ((SplashActivity) activity);
                    // The shake animation is loaded with the application context each time an
                    // empty guid is submitted.
                    Animation shakeAnim = AnimationUtils.loadAnimation(currentContext.getApplicationContext(), R.anim.shake);
                    MaterialCardView view3 = (MaterialCardView) ((SplashActivity) activity).findViewById(R.id.frameGuid);
                    if (view3 != null) {
                        view3.startAnimation(shakeAnim);
                    }
                } else {
                    ((SplashActivity) activity).checkConferenceCode(((SplashActivity) activity), guid);
                }
                return;
            }
            case 1: {
                ActivityResultLauncher<Intent> scanCodeRequestLauncher = ((SplashActivity) activity).inputLauncher;

                // A null inputLauncher makes the scan button do nothing.
                if (scanCodeRequestLauncher != null) {
                    Intent intent = new Intent(((SplashActivity) activity), QRActivity.class);
                    // The null second argument launches QRActivity without extra activity options.
                    scanCodeRequestLauncher.launch(intent, null);
                }
                return;
            }
            default: {
                // Any kind other than 0 or 1 throws a NullPointerException.
                throw null;
            }
        }
    }
}
