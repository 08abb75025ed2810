/*
 * Registers the Decoder class with TypeRegistry once, when the class initializes, with typeId left
 * at 0.
 */
package app.codec;

import app.types.RegisteredType;
import app.types.TypeRegistry;

public class Decoder extends RegisteredType {
    public static final int typeId;

    static {
        typeId = 0;
        TypeRegistry.register(Decoder.class);
    }
}
