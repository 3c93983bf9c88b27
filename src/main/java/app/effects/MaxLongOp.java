package app.effects;

import java.util.function.LongBinaryOperator;

/**
 * [MaxLongOp] Binary long operator returning the larger of both values.
 */
public final class MaxLongOp implements LongBinaryOperator {
    /**
     * Uses Math.max, so Long.MIN_VALUE is the identity when this reduces a sequence.
     */
    @Override public long applyAsLong(long a, long b) { return Math.max(a, b); }
}
