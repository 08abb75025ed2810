package jobs.shell;

import static jobs.shell.StartTest.*;
import static launcher.AppRun.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.CheckBox;
import launcher.AppRun;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import pl.elnobex.mkonferencja.activities.EventSwitcherActivity;
import pl.elnobex.mkonferencja.activities.LoginActivity;
import pl.mkonferencja.kikeevents.R;

/** J4: the login screen of a closed event (access code, terms). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void startServer() {
        AppRun.server();
    }

    @Before
    public void hostOnly() {
        org.acra.ACRA.getErrorReporter().setEnabled(false);
    }

    /** The closed workshops event from the switcher: event password, then its login screen. */
    static LoginActivity workshopsLogin() {
        calm(AppRun::launch);
        at(EventSwitcherActivity.class);
        openEvent("KIKE Workshops Day");
        answer("Warsztaty#2025", DialogInterface.BUTTON_POSITIVE);
        // startActivities(switcher, login): AppRun takes Robolectric's started intents newest first, so the switcher lands on top.
        if (current() instanceof EventSwitcherActivity) {
            current().finish();
            calm(() -> settle(10_000));
        }
        return at(LoginActivity.class);
    }

    /** A refused login comes back from OkHttp's thread; the error dialog must be shown on the main thread. */
    @Test
    public void wrongPasswordIsRefusedWithAccessCodeAndTerms() {
        LoginActivity login = workshopsLogin();
        type(R.id.emailEditText, "speaker");
        type(R.id.editTextPassword, "Wrong#2025");
        type(R.id.editTextAccessCode, "WS-2025-KIKE");
        assertFalse(view(R.id.buttonSignIn).isEnabled());
        ((CheckBox) view(R.id.checkBoxConfirm)).setChecked(true);
        calm(() -> click(R.id.buttonSignIn));
        assertEquals(login.getString(R.string.error_incorrect_credentials), message());
    }
}
