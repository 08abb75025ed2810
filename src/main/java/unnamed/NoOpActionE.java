/*
 * Exposes two shared actions, FIRST and SECOND, whose invoke performs no work and returns
 * Unit.INSTANCE.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NoOpActionE extends Lambda<Unit> implements Function0<Unit> {
    public static final NoOpActionE FIRST = new NoOpActionE(0);

    public static final NoOpActionE SECOND = new NoOpActionE(1);

    public final int kind;

    public NoOpActionE(int kind) {
        super(0);

        this.kind = kind;
    }

    @Override
    public final Unit invoke() {
        Unit unit = Unit.INSTANCE;

        // Kinds 0 and 1 return Unit immediately. Any other kind makes invoke throw a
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
