package launcher;

import static launcher.AppRun.click;
import static launcher.AppRun.current;
import static launcher.AppRun.settle;
import static launcher.AppRun.type;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import pl.mkonferencja.kikeevents.R;

/**
 * The app's start, as its users start it (README): the stand-in server, MKApp from the manifest,
 * the launcher activity; then, as asked by system properties, what a user types: -Dcode (an event
 * code, typed in the code entry the event switcher's "Add" button opens), -Devent (the name of the event to
 * open, else the first), -Demail and -Dpassword (typed at the login screen), -Dstop (the simple name
 * of an activity to stop at). Prints the screen's visible texts and ids and writes
 * target/launcher/screen.png. Not a test: the default test run skips it; run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @BeforeClass
    public static void startServer() {
        System.out.println("Stand-in server: " + AppRun.server().baseUrl());
    }

    @Test
    public void start() throws Exception {
        AppRun.launch();
        String code = System.getProperty("code");
        if (code != null && !stop() && current().findViewById(R.id.fabEventsAdd) != null) {
            click(R.id.fabEventsAdd);
            type(R.id.editTextGuid, code);
            click(R.id.buttonGuid);
        }
        if ((code != null || System.getProperty("email") != null) && !stop() && current().findViewById(R.id.listViewEvents) != null) {
            openEvent(System.getProperty("event"));
        }
        if (System.getProperty("email") != null && !stop() && current().findViewById(R.id.emailEditText) != null) {
            type(R.id.emailEditText, System.getProperty("email"));
            type(R.id.editTextPassword, System.getProperty("password", ""));
            click(R.id.buttonSignIn);
        }
        Activity screen = current();
        System.out.println(AppRun.describe(screen));
        File png = new File("target/launcher/screen.png");
        AppRun.screenshot(screen, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static boolean stop() {
        return current().getClass().getSimpleName().equals(System.getProperty("stop"));
    }

    private static void openEvent(String name) {
        ListView list = AppRun.view(R.id.listViewEvents);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.textViewEventName);
            if (name == null || title.getText().toString().equals(name)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                settle(10_000);
                return;
            }
        }
        throw new AssertionError("no event " + name + " on " + AppRun.describe(current()));
    }
}
