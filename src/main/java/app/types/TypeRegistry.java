package app.types;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives each registered class its own id: 1, 2, 3... in order of first registration, so the 0 a
 * class's typeId holds while it registers is never an id. Registering a class again gives its id.
 */
public final class TypeRegistry {
    private static final Map<Class<?>, Integer> ids = new HashMap<>();

    private TypeRegistry() {
    }

    public static synchronized int register(Class<? extends RegisteredType> type) {
        Integer id = ids.get(type);
        if (id == null) {
            id = ids.size() + 1;
            ids.put(type, id);
        }
        return id;
    }
}
