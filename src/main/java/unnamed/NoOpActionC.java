/*
 * Holds two shared Function0 instances, FIRST and SECOND, whose invoke does nothing and returns
 * Unit.INSTANCE.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NoOpActionC extends Lambda<Unit> implements Function0<Unit> {
    public static final NoOpActionC FIRST = new NoOpActionC(0);

    public static final NoOpActionC SECOND = new NoOpActionC(1);

    public final int kind;

    public NoOpActionC(int kind) {
        super(0);

        this.kind = kind;
    }

    @Override
    public final Unit invoke() {
        Unit unit = Unit.INSTANCE;

        // Both valid kinds return Unit unchanged. Any other constructor value throws a
        // NullPointerException on invoke.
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
