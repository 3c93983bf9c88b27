/*
 * Folds a fixed bound into a long, for use as an AtomicLong.updateAndGet updater: modes 4 and 6
 * keep the smaller value, and every other mode, including unlisted ones, keeps the larger.
 * PerfStats uses it for running maxima and, with mode 6, a running minimum.
 */
package app.effects;

import java.util.function.LongUnaryOperator;

public final class LongClampOperator implements LongUnaryOperator {
    public final int mode;
    public final long bound;

    public LongClampOperator(long bound, int mode) {
        this.mode = mode;
        this.bound = bound;
    }

    @Override
    public final long applyAsLong(long current) {
        switch (mode) {
            case 0:  return Math.max(current, bound);
            case 1:  return Math.max(current, bound);
            case 2:  return Math.max(current, bound);
            case 3:  return Math.max(current, bound);
            case 4:  return Math.min(current, bound);
            case 5:  return Math.max(current, bound);
            case 6:  return Math.min(current, bound);
            case 7:  return Math.max(current, bound);
            case 8:  return Math.max(current, bound);
            case 9:  return Math.max(current, bound);
            case 10: return Math.max(current, bound);
            case 11: return Math.max(current, bound);
            case 12: return Math.max(current, bound);
            case 13: return Math.max(current, bound);
            case 14: return Math.max(current, bound);
            default: return Math.max(current, bound);
        }
    }
}
