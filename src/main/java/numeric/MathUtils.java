/*
 * Integer clamping helper; the class cannot be instantiated.
 */
package numeric;

public final class MathUtils {
    private MathUtils() {}

    /** value limited to [min, max]. */
    public static int clamp(int value, int min, int max) {
        // For example, clamp(15, 0, 10) gives 10. If min is greater than max, the result is min.
        return Math.max(min, Math.min(max, value));
    }
}
