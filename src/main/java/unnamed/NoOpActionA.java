/*
 * Provides three shared no-argument actions, FIRST, SECOND and THIRD, each of which only returns
 * Unit.INSTANCE. They serve where a Function0 is required but no work is wanted.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NoOpActionA extends Lambda<Unit> implements Function0<Unit> {
    public static final NoOpActionA FIRST = new NoOpActionA(0);

    public static final NoOpActionA SECOND = new NoOpActionA(1);

    public static final NoOpActionA THIRD = new NoOpActionA(2);

    public final int kind;

    public NoOpActionA(int kind) {
        // The 0 passed to Lambda is the function arity, matching Function0.
        super(0);

        this.kind = kind;
    }

    @Override
    public final Unit invoke() {
        Unit unit = Unit.INSTANCE;

        // Kinds 0 to 2 all return Unit with no side effect. A different kind from the public
        // constructor throws a NullPointerException.
        switch (kind) {
            case 0: {
                return unit;
            }
            case 1: {
                return unit;
            }
            case 2: {
                return unit;
            }
            default: {
                throw null;
            }
        }
    }
}
