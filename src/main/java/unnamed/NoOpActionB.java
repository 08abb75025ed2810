/*
 * Supplies two shared do-nothing actions, FIRST and SECOND, each returning Unit.INSTANCE when
 * invoked.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NoOpActionB extends Lambda<Unit> implements Function0<Unit> {
    public static final NoOpActionB FIRST = new NoOpActionB(0);

    public static final NoOpActionB SECOND = new NoOpActionB(1);

    public final int kind;

    public NoOpActionB(int kind) {
        super(0);

        this.kind = kind;
    }

    @Override
    public final Unit invoke() {
        Unit unit = Unit.INSTANCE;

        // Kinds 0 and 1 just return Unit. Any other kind given to the constructor makes invoke
        // throw a NullPointerException.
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
