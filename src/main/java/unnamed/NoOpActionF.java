/*
 * Defines two shared no-op Function0 values, FIRST and SECOND, each of which returns
 * Unit.INSTANCE.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NoOpActionF extends Lambda<Unit> implements Function0<Unit> {
    public static final NoOpActionF FIRST = new NoOpActionF(0);

    public static final NoOpActionF SECOND = new NoOpActionF(1);

    public final int kind;

    public NoOpActionF(int kind) {
        super(0);

        this.kind = kind;
    }

    @Override
    public final Unit invoke() {
        Unit unit = Unit.INSTANCE;

        // Only kinds 0 and 1 return normally, both with plain Unit. Other kinds throw a
        // NullPointerException.
        switch (kind) {
            case 0: {
                return unit;
            }
            case 1: {
                return unit;
            }
            default: {
                throw null;
            }
        }
    }
}
