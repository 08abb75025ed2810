package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * ZERO and ONE share one body. invoke() returns the unit value for arity 0 or 1 and throws
 * NullPointerException for any other arity.
 */
public final class UnitFunction extends Lambda<Unit> implements Function0<Unit> {
    public static final UnitFunction ZERO = new UnitFunction(0);
    public static final UnitFunction ONE = new UnitFunction(1);
    public final int arity;


    public UnitFunction(int i) {
        // super always receives 0, whatever arity is given.
        super(0);
        this.arity = i;
    }

    /**
     * Invoke the function
     *
     * @return Return value of Unit
     */
    @Override
    public final Unit invoke() {
        int i = this.arity;
        Unit unit = Unit.INSTANCE;
        switch (i) {
            case 0:
            case 1:
                return unit;
            default:
                throw null;
        }
    }
}
