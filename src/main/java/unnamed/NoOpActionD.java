/*
 * Offers three shared no-op actions, FIRST, SECOND and THIRD, each returning Unit.INSTANCE when
 * invoked. They fill Function0 slots where no work is needed.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NoOpActionD extends Lambda<Unit> implements Function0<Unit> {
    public static final NoOpActionD FIRST = new NoOpActionD(0);

    public static final NoOpActionD SECOND = new NoOpActionD(1);

    public static final NoOpActionD THIRD = new NoOpActionD(2);

    public final int kind;

    public NoOpActionD(int kind) {
        // Arity 0 is passed to Lambda to match the Function0 interface.
        super(0);

        this.kind = kind;
    }

    @Override
    public final Unit invoke() {
        Unit unit = Unit.INSTANCE;

        // Every kind from 0 to 2 returns Unit without side effects. Other values throw a
        // NullPointerException.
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
