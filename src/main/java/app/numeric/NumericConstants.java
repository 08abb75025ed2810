package app.numeric;

public final class NumericConstants {
    /** Machine epsilon of double: the gap between 1 and the next double, 2^-52. */
    public static final double EPS = Math.ulp(1.0);

    private NumericConstants() {
    }
}
