/*
 * Registers the Registrant class with TypeRegistry once, when the class initializes, with typeId
 * left at 0.
 */
package app.registry;

import app.types.RegisteredType;
import app.types.TypeRegistry;

public class Registrant extends RegisteredType {
    public static final int typeId;

    static {
        typeId = 0;
        TypeRegistry.register(Registrant.class);
    }
}
