package jobs.system;

import android.app.Activity;
import android.widget.ListView;
import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import java.util.Map;
import launcher.AppRun;
import pl.mkonferencja.kikeevents.R;

/** Drives the app from its start to the main screen (the first conference of the event switcher). */
final class Drive {
    private Drive() {
    }

    static Activity toMain() {
        AppRun.launch();
        if (AppRun.current().findViewById(R.id.listViewEvents) == null) {
            // a first start asks for the event code
            AppRun.type(R.id.editTextGuid, "3983");
            AppRun.click(R.id.buttonGuid);
        }
        ListView list = AppRun.view(R.id.listViewEvents);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        AppRun.settle(10_000);
        return AppRun.current();
    }

    /** The organiser's data on the stand-in server: the group, or a conference's config. */
    static JsonObject serverGroup() {
        return (JsonObject) field(field(AppRun.server(), "store"), "group");
    }

    static Iterable<?> serverConfs() {
        return ((Map<?, ?>) field(field(AppRun.server(), "store"), "confs")).values();
    }

    static JsonObject config(Object conf) {
        try {
            java.lang.reflect.Method m = conf.getClass().getDeclaredMethod("config");
            m.setAccessible(true);
            return (JsonObject) m.invoke(conf);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds (the app's threads may take a while). */
    static boolean await(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
