package jobs.social;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import launcher.AppRun;
import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.mkonferencja.kikeevents.R;

/** Drives the app from its start: the summit in the event switcher, log in, a drawer module. */
final class Drive {
    private Drive() {
    }

    /** From the start to the summit's main screen, then opens the drawer module of this type. */
    static MainActivity module(int type) {
        return module(type, null);
    }

    /** The same, logged in first (from the main screen's login) as this seeded user (user, anna ...) when given. */
    static MainActivity module(int type, String user) {
        AppRun.launch();
        await(() -> AppRun.current().findViewById(R.id.listViewEvents) != null);
        ListView list = AppRun.view(R.id.listViewEvents);
        list.performItemClick(list.getChildAt(0), 0, 0);
        await(() -> AppRun.current() instanceof MainActivity);
        if (user != null) {
            ((MainActivity) AppRun.current()).openLoginScreen(null);
            settle();
            AppRun.type(R.id.emailEditText, user + "@eventapp.example");
            AppRun.type(R.id.editTextPassword, Character.toUpperCase(user.charAt(0)) + user.substring(1) + "#2025");
            CheckBox terms = AppRun.current().findViewById(R.id.checkBoxConfirm);
            if (terms != null && terms.isShown()) {
                terms.setChecked(true);
            }
            AppRun.view(R.id.buttonSignIn).performClick();
            await(() -> AppRun.current() instanceof MainActivity);
        }
        MainActivity main = (MainActivity) AppRun.current();
        main.onMenuItemSelected(main.findModule(type));
        settle();
        return main;
    }

    static void settle() {
        AppRun.settle(10_000);
    }

    /** The first shown view with this text under root, or null. */
    static View withText(View root, String text) {
        if (root.isShown() && root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View hit = withText(((ViewGroup) root).getChildAt(i), text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** Taps the view showing this text (or its first clickable parent) and settles. */
    static void tap(String text) {
        View v = withText(AppRun.current().getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" on " + AppRun.describe(AppRun.current()));
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        settle();
    }

    /** Settles until the condition holds (the app's threads and the server may take a while). */
    static boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            settle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
