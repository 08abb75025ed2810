package launcher;

import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/** The stand-in's data as the tests read and change it: its own fields, reached by reflection. */
public final class Stored {
    private Stored() {
    }

    /** The stand-in's store (the server locks it while answering). */
    public static Object store() {
        return field(AppRun.server(), "store");
    }

    /** The store's conference of this slug (kike-summit, kike-workshops). */
    public static Object conf(String slug) {
        return ((Map<?, ?>) field(store(), "confs")).get(slug);
    }

    /** The conference's data: its config, lists and rows. */
    public static JsonObject data(String slug) {
        return (JsonObject) field(conf(slug), "c");
    }

    /** Calls the method of this name of the store or one of its conferences, locking the store as the server does. */
    public static Object call(Object target, String method, Object... args) {
        try {
            for (Method m : target.getClass().getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    synchronized (store()) {
                        return m.invoke(target, args);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no " + method);
    }

    /** The field of this name of an object. */
    public static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
