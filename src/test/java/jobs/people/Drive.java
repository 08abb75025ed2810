package jobs.people;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import launcher.AppRun;
import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.mkonferencja.kikeevents.R;

/** Drives the app from its start to a module of the summit's drawer. */
final class Drive {
    private Drive() {
    }

    /** The first shown view whose text is this one, under root. */
    static View withText(View root, String text) {
        if (root.isShown() && root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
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
        tapView(v);
    }

    /** Taps this view (or its first clickable parent, or its row in a list) and settles. */
    static void tapView(View v) {
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int at = list.getPositionForView(v);
            list.performItemClick(v, at, list.getItemIdAtPosition(at));
        } else {
            v.performClick();
        }
        settle();
    }

    static void settle() {
        AppRun.settle(10_000);
    }

    static void click(int id) {
        AppRun.view(id).performClick();
        settle();
    }

    /** Settles until this holds (the server answers in real time); fails after some seconds. */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            settle();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("not reached on " + AppRun.describe(AppRun.current()));
        }
    }

    /** From the start to the summit's main screen. */
    static MainActivity main() {
        AppRun.launch();
        for (int i = 0; i < 20 && AppRun.current().findViewById(R.id.listViewEvents) == null; i++) {
            View guid = AppRun.current().findViewById(R.id.buttonGuid);
            if (guid != null && guid.hasOnClickListeners()) {
                AppRun.type(R.id.editTextGuid, "3983");
                guid.performClick();
            }
            settle();
        }
        if (!(AppRun.current() instanceof MainActivity)) {
            tap("KIKE Telecom Summit");
            until(() -> AppRun.current() instanceof MainActivity);
        }
        return (MainActivity) AppRun.current();
    }

    /** Opens the drawer's module of this type, as the drawer does on a tap. */
    static void open(int type) {
        MainActivity main = (MainActivity) AppRun.current();
        main.onMenuItemSelected(main.findModule(type));
        settle();
    }
}
