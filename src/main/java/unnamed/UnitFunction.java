package unnamed;

/**
 * ZERO and ONE share one body. b() returns the unit value for arity 0 or 1 and throws
 * NullPointerException for any other arity.
 */
public final class UnitFunction extends k0.l.b.k implements k0.l.a.a<k0.g> {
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
    public final k0.g b() {
        int i = this.arity;
        k0.g unit = k0.g.a;
        switch (i) {
            case 0:
            case 1:
                return unit;
            default:
                throw null;
        }
    }
}
