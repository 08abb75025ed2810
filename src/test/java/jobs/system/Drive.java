package jobs.system;

import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import java.util.Map;
import launcher.AppRun;

/** The organiser's data on the stand-in server, read and changed by the tests. */
final class Drive {
    private Drive() {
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
}
