package common.lang.internal.support;

public final class LogMessage {
    private LogMessage() {
    }

    /** sqrt(a * b + c): called as norm(d, d, t * t), the length of the vector (t, d). */
    public static double norm(double a, double b, double c) {
        return Math.sqrt(a * b + c);
    }
}
