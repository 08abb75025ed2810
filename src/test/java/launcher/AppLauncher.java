package launcher;

import android.app.Activity;
import java.io.File;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as its users start it (README): the stand-in server, MKApp from the manifest,
 * the launcher activity; prints the screen's visible texts and ids and writes target/launcher/screen.png.
 * Not a test: the default test run skips it; run it with -Dtest=AppLauncher.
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
        Activity screen = AppRun.launch();
        System.out.println(AppRun.describe(screen));
        File png = new File("target/launcher/screen.png");
        AppRun.screenshot(screen, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
