package launcher;

import org.junit.BeforeClass;

/** A test class of the app: the stand-in server runs before the class's first app is created, which reads the setting. */
public abstract class AppTest {
    @BeforeClass
    public static void startServer() {
        AppRun.server();
    }
}
