package jobs.shell;

import static jobs.shell.StartTest.*;
import static launcher.AppRun.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import app.dialog.ResetPasswordDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import launcher.AppRun;
import launcher.AppTest;
import launcher.Stored;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import pl.elnobex.mkonferencja.activities.EventSwitcherActivity;
import pl.elnobex.mkonferencja.activities.LoginActivity;
import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.mkonferencja.kikeevents.R;

/** J4: log in (closed event with access code and terms, open event), resend activation, password reset, forced change. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    @After
    public void quiet() {
        settle(10_000);
    }

    /** The closed workshops event from the switcher: event password, then its login screen. */
    static LoginActivity workshopsLogin() {
        launch();
        at(EventSwitcherActivity.class);
        openEvent("KIKE Workshops Day");
        answer("Warsztaty#2025", DialogInterface.BUTTON_POSITIVE);
        // startActivities(switcher, login): AppRun takes Robolectric's started intents newest first, so the switcher lands on top.
        if (current() instanceof EventSwitcherActivity) {
            current().finish();
            settle(10_000);
        }
        return at(LoginActivity.class);
    }

    /** The stand-in store's field of this name. */
    static Object stored(String name) {
        return Stored.field(Stored.store(), name);
    }


    /** A fresh account of the test's own on the stand-in, with these extra fields. */
    static JsonObject account(String password, String... extra) {
        JsonArray accounts = (JsonArray) stored("accounts");
        JsonObject acc = new JsonObject();
        synchronized (Stored.store()) {
            int id = 50_000 + accounts.size();
            acc.addProperty("id", id);
            acc.addProperty("email", "own" + id + "-" + System.nanoTime() % 100_000 + "@eventapp.example");
            acc.addProperty("_password", password);
            acc.addProperty("role", "ROLE_USER");
            acc.addProperty("firstName", "Olga");
            acc.addProperty("lastName", "Own" + id);
            for (int i = 0; i < extra.length; i += 2) acc.addProperty(extra[i], extra[i + 1]);
            accounts.add(acc);
        }
        return acc;
    }

    static String email(JsonObject acc) {
        return acc.get("email").getAsString();
    }

    /** The body of the last message the stand-in sent to this address (its outbox). */
    static String lastSent(String to) {
        String body = null;
        for (JsonElement e : (JsonArray) stored("outbox"))
            if (e.getAsJsonObject().get("to").getAsString().equals(to)) body = e.getAsJsonObject().get("body").getAsString();
        return body;
    }

    /** The summit's login screen, from the start and its main screen. */
    static LoginActivity summitLogin() {
        AppRun.main("KIKE Telecom Summit").openLoginScreen(null);
        return at(LoginActivity.class);
    }

    static MainActivity signIn(String email, String password) {
        summitLogin();
        type(R.id.emailEditText, email);
        return signInHere(password);
    }

    /** Signs in on the login screen shown (terms ticked where asked) with this password. */
    static MainActivity signInHere(String password) {
        type(R.id.editTextPassword, password);
        CheckBox terms = view(R.id.checkBoxConfirm);
        if (terms.isShown()) terms.setChecked(true);
        click(R.id.buttonSignIn);
        return at(MainActivity.class);
    }

    /** Answers the reset dialog (new password twice and the code) with Change. */
    static void resetWith(String password, String code) {
        ResetPasswordDialog d = (ResetPasswordDialog) current().getSupportFragmentManager().findFragmentByTag("Dialog");
        d.newPasswordInput.setText(password);
        d.repeatPasswordInput.setText(password);
        d.resetCodeInput.setText(code);
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> current().getString(R.string.password_changed).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static androidx.fragment.app.FragmentActivity current() {
        return (androidx.fragment.app.FragmentActivity) AppRun.current();
    }

    /**
     * Access code and terms: a wrong password is refused, the right one ends signed in on the
     * event's main screen; removed from the event later, the next request the user makes (the
     * privacy policy; 403) sends the user back to the event switcher.
     */
    @Test
    public void closedEventLoginWithAccessCodeAndTerms() {
        JsonObject acc = account("Olga#2025x");
        LoginActivity login = workshopsLogin();
        type(R.id.emailEditText, email(acc));
        type(R.id.editTextPassword, "Wrong#2025");
        type(R.id.editTextAccessCode, "WS-2025-KIKE");
        assertFalse(view(R.id.buttonSignIn).isEnabled());
        ((CheckBox) view(R.id.checkBoxConfirm)).setChecked(true);
        click(R.id.buttonSignIn);
        assertEquals(login.getString(R.string.error_incorrect_credentials), message());
        ShadowDialog.getLatestDialog().dismiss();
        type(R.id.editTextPassword, "Olga#2025x");
        click(R.id.buttonSignIn);
        MainActivity main = at(MainActivity.class);
        String name = acc.get("firstName").getAsString() + " " + acc.get("lastName").getAsString();
        until(() -> name.equals(((TextView) view(R.id.textViewNick)).getText().toString()));
                synchronized (Stored.store()) {
            JsonArray users = Stored.data("kike-workshops").getAsJsonObject("lists").getAsJsonArray("users");
            for (int i = users.size() - 1; i >= 0; i--)
                if (users.get(i).getAsJsonObject().get("id").getAsInt() == acc.get("id").getAsInt()) users.remove(i);
        }
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.nav_policy));
        settle(10_000);
        at(EventSwitcherActivity.class);
    }

    /** Resend of the activation e-mail: sent for a known address, refused for an unknown one. */
    @Test
    public void resendActivationEmail() {
        JsonObject acc = account("Olga#2025x");
        summitLogin();
        type(R.id.emailEditText, email(acc));
        click(R.id.buttonResendEmail);
        assertEquals(current().getString(R.string.message_activation_link_resent), ShadowToast.getTextOfLatestToast());
        assertNotNull(lastSent(email(acc)));
        type(R.id.emailEditText, "nobody@eventapp.example");
        click(R.id.buttonResendEmail);
        assertEquals(current().getString(R.string.error_email_not_exists), ShadowToast.getTextOfLatestToast());
    }

    /** Reset by e-mail: the code the server mails sets the new password, which then logs in. */
    @Test
    public void passwordResetByEmailThenLogin() {
        JsonObject acc = account("Olga#2025x");
        summitLogin();
        type(R.id.emailEditText, email(acc));
        click(R.id.buttonPassword);
        resetWith("Fresh#2026a", lastSent(email(acc)));
        assertEquals("Fresh#2026a", acc.get("_password").getAsString());
        signInHere("Fresh#2026a");
    }

    /** With the group's reset_password_by_sms on, the reset asks for a phone number and the code comes by SMS. */
    @Test
    public void passwordResetBySmsWhenTheGroupSaysSo() {
        JsonObject acc = account("Olga#2025x", "contactPhone", "+48 601 222 " + (100 + (int) (System.nanoTime() % 800)));
        JsonObject group = (JsonObject) stored("group");
        group.addProperty("reset_password_by_sms", true);
        try {
            summitLogin();
            click(R.id.buttonPassword);
            DialogFragment sms = (DialogFragment) current().getSupportFragmentManager().findFragmentByTag("SMSReminderDialog");
            assertNotNull(sms);
            String phone = acc.get("contactPhone").getAsString().replace(" ", "");
            ((TextView) sms.getDialog().findViewById(R.id.editTextInputAreaCode)).setText(phone.substring(0, 3));
            ((TextView) sms.getDialog().findViewById(R.id.editTextInputPhoneNumber)).setText(phone.substring(3));
            ((AlertDialog) sms.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle(10_000);
            resetWith("BySms#2026a", lastSent(phone));
            assertEquals("BySms#2026a", acc.get("_password").getAsString());
        } finally {
            group.addProperty("reset_password_by_sms", false);
        }
    }

    /** A user the server marks for a password change gets the forced dialog after login; a weak password is refused. */
    @Test
    public void forcedPasswordChangeAfterLogin() {
        JsonObject acc = account("Olga#2025x");
        acc.addProperty("changePassword", true);
        signIn(email(acc), "Olga#2025x");
        DialogFragment force = (DialogFragment) current().getSupportFragmentManager().findFragmentByTag("DialogForcePass");
        assertNotNull(force);
        AlertDialog d = (AlertDialog) force.getDialog();
        ((TextView) d.findViewById(R.id.editTextPassword)).setText("weak");
        ((TextView) d.findViewById(R.id.editTextPassword2)).setText("weak");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(10_000);
        assertEquals("Olga#2025x", acc.get("_password").getAsString());
        ((TextView) d.findViewById(R.id.editTextPassword)).setText("Changed#2026a");
        ((TextView) d.findViewById(R.id.editTextPassword2)).setText("Changed#2026a");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !d.isShowing());
        assertEquals("Changed#2026a", acc.get("_password").getAsString());
        assertFalse(acc.get("changePassword").getAsBoolean());
    }

    /** With the server out of reach the login shows the connection error and stays. */
    @Test
    public void offlineLoginShowsConnectionError() {
        summitLogin();
        app.sync.ApiEndpoints hosts = pl.elnobex.mkonferencja.MKApp.instance.getAccountInfo();
        String server = hosts.baseUrl;
        hosts.baseUrl = "https://127.0.0.1:9";
        try {
            type(R.id.emailEditText, "user");
            type(R.id.editTextPassword, "User#2025");
            CheckBox terms = view(R.id.checkBoxConfirm);
            if (terms.isShown()) terms.setChecked(true);
            click(R.id.buttonSignIn);
            until(() -> ShadowDialog.getLatestDialog() != null && current().getString(R.string.error_connection).equals(message()));
        } finally {
            hosts.baseUrl = server;
        }
        assertTrue(AppRun.current() instanceof LoginActivity);
    }
}
