package app.types;

/** Base of the classes that give themselves a type id through {@link TypeRegistry#register}. */
public abstract class RegisteredType {
}
