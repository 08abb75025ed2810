/*
 * Drives sign-up, the main screen after login and the PIN lock through the real activities under
 * Robolectric, while reading and editing the server data that Stored holds. Tests build accounts
 * with LoginTest's helpers and change the summit's config or participant rows, then act on views
 * and dialogs and wait on both the screens and the stored data. Shared stored lists are read and
 * written under the store's lock. A config flag that a test turns on is turned off again in a
 * finally block, so later tests start from the same data.
 */
package jobs.shell;

import static jobs.shell.LoginTest.*;
import static jobs.shell.StartTest.*;
import static launcher.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.auth.UserService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import java.io.File;
import java.io.OutputStream;
import java.util.Map;
import launcher.AppRun;
import launcher.AppTest;
import launcher.Stored;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import pl.elnobex.mkonferencja.MKApp;
import pl.elnobex.mkonferencja.activities.EventSwitcherActivity;
import pl.elnobex.mkonferencja.activities.LockScreenActivity;
import pl.elnobex.mkonferencja.activities.LoginActivity;
import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.elnobex.mkonferencja.activities.PrivacyPolicyActivity;
import pl.elnobex.mkonferencja.activities.RegisterActivity;
import pl.elnobex.mkonferencja.activities.UserActivity;
import pl.mkonferencja.kikeevents.R;

/** J5 sign-up, J6 main shell (drawer, header, menu, profile prompt, config refresh, log out), J7 PIN lock. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest extends AppTest {

    @After
    public void quiet() {
        // Runs after every test so that work still pending from it settles before the next test
        // begins.
        settle(10_000);
    }

    /** The summit on the stand-in: its config and the participant row of an account. */
    static JsonObject summitConfig() {
        // Gson hands back the config object held in the data, not a copy made here, so
        // pinLockSetOnStartThenUnlock can set requirePin on it directly and must set it back
        // afterwards.
        return Stored.data("kike-summit").getAsJsonObject("config");
    }

    static JsonObject member(JsonObject acc) {
        // Scans the summit's users list for the row whose id equals the account's id. It returns
        // null while the account has no row there, which is why the wait in the profile test
        // checks for null first.
        for (com.google.gson.JsonElement e : Stored.data("kike-summit").getAsJsonObject("lists").getAsJsonArray("users"))
            if (e.getAsJsonObject().get("id").getAsInt() == acc.get("id").getAsInt()) return e.getAsJsonObject();
        return null;
    }

    /** Makes the account a participant of the summit on the stand-in, as its first request would. */
    static JsonObject join(JsonObject acc) {
        // Calls the store's member operation reflectively with the summit's conf, the account id
        // and true, and returns the participant row it gives back; the shell test adds
        // gamification_points 42 to that row and later expects the header to show 42.
        return (JsonObject) Stored.call(Stored.store(), "member", Stored.conf("kike-summit"), acc.get("id").getAsInt(), true);
    }



    /** The user's valid access tokens on the stand-in. */
    static int tokensOf(JsonObject acc) {
        int n = 0;
        synchronized (Stored.store()) {
            // Each access entry is a pair compared by its first value with the account id and by
            // its second with the current time, so an entry whose second value is 0 never counts.
            // The map is read under the store's lock because the tests edit it under that lock
            // too.
            for (long[] t : ((Map<String, long[]>) stored("access")).values()) if (t[0] == acc.get("id").getAsInt() && t[1] > System.currentTimeMillis()) n++;
        }
        return n;
    }

    static AlertDialog dialog() {
        // The latest dialog, cast to the AppCompat AlertDialog for its buttons; a dialog of
        // another type throws ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void signUpWithAvatarThenLogIn() throws Exception {
        // The nanoTime remainder, below one million, gives each run its own address to register.
        String email = "new" + System.nanoTime() % 1_000_000 + "@eventapp.example";
        LoginActivity login = summitLogin();
        type(R.id.emailEditText, email);
        click(R.id.buttonSignUp);
        RegisterActivity register = at(RegisterActivity.class);
        assertEquals(email, ((TextView) view(R.id.emailEditText)).getText().toString());
        type(R.id.nickEditText, "nick" + System.nanoTime() % 1_000_000);
        type(R.id.passwordEditText, "Joined#2026a");
        // the avatar: the gallery's pick, then the crop screen, answered as Android does
        click(R.id.imageViewAvatar);
        // Picks the gallery entry of the avatar source dialog; the register screen then starts a
        // GET_CONTENT intent for a result, which the next lines answer.
        ShadowDialog.getLatestDialog().findViewById(R.id.linearGalleryPhoto).performClick();
        IntentForResult gallery = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // Writes a real 400×300 JPEG in one flat colour at quality 90 into the app's cache, so
        // that a decodable file sits behind the returned Uri.
        File picture = new File(register.getCacheDir(), "me.jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (OutputStream out = new java.io.FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri uri = Uri.fromFile(picture);
        shadowOf(register).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));
        IntentForResult crop = shadowOf(register).getNextStartedActivityForResult();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        Activity cropped = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
        shadowOf(register).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropped).getResultIntent());
        settle(10_000);
        // Register stays disabled until the privacy policy box is ticked.
        assertFalse(view(R.id.registerButton).isEnabled());
        ((CheckBox) view(R.id.checkBoxPP)).setChecked(true);
        click(R.id.registerButton);
        until(() -> ShadowDialog.getLatestDialog() != null && dialog().isShowing());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper after the confirmation lets the register screen set its result
        // intent, which carries the typed e-mail.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(email, shadowOf(register).getResultIntent().getStringExtra("email"));
        settle(10_000);
        // The login screen started registration for a result, so its pending intent is handed back
        // to it together with the register screen's result code and intent, as Android would do on
        // return.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        settle(10_000);
        assertSame(login, AppRun.current());
        assertEquals(email, ((TextView) view(R.id.emailEditText)).getText().toString());
        JsonObject acc = null;
        for (com.google.gson.JsonElement e : (JsonArray) stored("accounts"))
            if (e.getAsJsonObject().get("email").getAsString().equals(email)) acc = e.getAsJsonObject();
        // A non-empty photo on the stored account shows that the cropped avatar reached the
        // server.
        assertTrue(acc.get("photo").getAsString().length() > 0);
        signInHere("Joined#2026a");
        assertTrue(new UserService(RuntimeEnvironment.getApplication()).isLoggedIn());
    }

    /** Signed in as a private user: the prompt's yes makes the profile public on the server; header, drawer, report, log out. */
    @Test
    public void shellAfterLoginProfilePromptDrawerMenuAndLogOut() {
        JsonObject acc = account("Olga#2025x", "isPublic", "false");
        join(acc).addProperty("gamification_points", 42);
        MainActivity main = signIn(email(acc), "Olga#2025x");
        assertEquals("Show your profile to other participants?", message());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits on the server side: the participant row must exist and have is_public true after
        // Yes.
        until(() -> member(acc) != null && member(acc).get("is_public").getAsBoolean());
        assertEquals(acc.get("firstName").getAsString() + " " + acc.get("lastName").getAsString(), ((TextView) view(R.id.textViewNick)).getText().toString());
        until(() -> "42".equals(((TextView) view(R.id.textViewPoints)).getText().toString()));
        // the drawer's modules switch the screen and its title
        ((androidx.drawerlayout.widget.DrawerLayout) view(R.id.drawerLayout)).openDrawer(android.view.Gravity.START, false);
        settle(10_000);
        tap(main.getString(R.string.drawer_speakers));
        assertEquals(main.getString(R.string.drawer_speakers), String.valueOf(main.getSupportActionBar().getTitle()));
        // report by e-mail
        main.onOptionsItemSelected(new RoboMenuItem(R.id.nav_report));
        Intent mail = shadowOf(main).getNextStartedActivity();
        // The report item's SENDTO intent with a mailto Uri is caught here rather than opening a
        // mail app.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // log out from the profile screen the header opens
        click(R.id.imageButtonEditUser);
        at(UserActivity.class);
        click(R.id.buttonLogout);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !new UserService(RuntimeEnvironment.getApplication()).isLoggedIn() && AppRun.current() instanceof EventSwitcherActivity);
        // After log out, the store must hold no unexpired token for the account.
        assertEquals(0, tokensOf(acc));
    }

    /** "No" keeps the profile private and is not asked again; after 30 minutes the config is refreshed, an expired token refreshed first. */
    @Test
    public void promptDeclinedAndConfigRefreshedWithAnExpiredToken() {
        JsonObject acc = account("Olga#2025x", "isPublic", "false");
        MainActivity main = signIn(email(acc), "Olga#2025x");
        AlertDialog prompt = dialog();
        // Declining keeps this dialog as the latest one; the final check compares against it to
        // show that no new prompt came.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(10_000);
        // Keeps the token held now, to show later that a new one replaced it.
        String before = MKApp.instance.getCacheManager().prefs.getString("accessToken", "");
        synchronized (Stored.store()) {
            // An expiry of 0 on each of the account's tokens makes the app's next request need a
            // fresh token.
            for (long[] t : ((Map<String, long[]>) stored("access")).values()) if (t[0] == acc.get("id").getAsInt()) t[1] = 0;
        }
        // half an hour later (the app reads the real clock)
        long stale = System.currentTimeMillis() - 31 * 60_000L;
        // Dates the last config refresh 31 minutes (1,860,000 ms) back, past the 30 minutes the
        // test's description names.
        MKApp.instance.getAppConfig().prefs.putLong("refreshConfig", stale);
        // Opening and then finishing the privacy policy brings the main screen back on top, which
        // is the point where this test expects the config refresh.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.nav_policy));
        settle(10_000);
        AppRun.current().finish();
        settle(10_000);
        assertSame(main, AppRun.current());
        until(() -> MKApp.instance.getAppConfig().prefs.getLong("refreshConfig", 0L) > stale);
        assertNotEquals(before, MKApp.instance.getCacheManager().prefs.getString("accessToken", ""));
        assertSame(prompt, dialog());
        assertFalse(member(acc).get("is_public").getAsBoolean());
    }

    /** With requirePin the start shows the lock: a PIN set twice (short and different ones refused), then asked for on return. */
    @Test
    public void pinLockSetOnStartThenUnlock() {
        JsonObject config = summitConfig();
        config.addProperty("requirePin", true);
        try {
            launch();
            // The launch can land on the event-code entry instead of the list; in that case the
            // code is typed in to reach the list.
            if (AppRun.current().findViewById(R.id.listViewEvents) == null) {
                type(R.id.editTextGuid, "3983");
                click(R.id.buttonGuid);
            }
            until(() -> AppRun.current().findViewById(R.id.listViewEvents) != null);
            tap("KIKE Telecom Summit");
            LockScreenActivity lock = at(LockScreenActivity.class);
            // Two digits are refused as too short; then PINs that differ by one digit are refused
            // as not matching; matching ones pass.
            type(R.id.editTextPin, "12");
            click(R.id.buttonPin);
            assertEquals(lock.getString(R.string.error_pin_to_short), String.valueOf(((com.google.android.material.textfield.TextInputLayout) view(R.id.textInputLayout1)).getError()));
            type(R.id.editTextPin, "2468");
            type(R.id.editTextPin2, "2469");
            click(R.id.buttonPin);
            assertEquals(lock.getString(R.string.error_pin_wrong), String.valueOf(((com.google.android.material.textfield.TextInputLayout) view(R.id.textInputLayout1)).getError()));
            type(R.id.editTextPin2, "2468");
            click(R.id.buttonPin);
            MainActivity main = at(MainActivity.class);
            // back from the background, the next screen asks for the PIN
            MKApp.instance.new AppLifecycleObserver().onBackground();
            MKApp.instance.new AppLifecycleObserver().onForeground();
            main.onOptionsItemSelected(new RoboMenuItem(R.id.nav_policy));
            settle(10_000);
            at(LockScreenActivity.class);
            // On unlock only the first PIN field shows; the repeat field is for setting a PIN.
            assertFalse(view(R.id.textInputLayout2).isShown());
            type(R.id.editTextPin, "1111");
            click(R.id.buttonPin);
            assertEquals(main.getString(R.string.error_incorrect_pin), ShadowToast.getTextOfLatestToast());
            type(R.id.editTextPin, "2468");
            click(R.id.buttonPin);
            at(PrivacyPolicyActivity.class);
        } finally {
            // Always turned back off, because the config object is shared with later tests.
            config.addProperty("requirePin", false);
        }
    }
}
