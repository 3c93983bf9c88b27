/*
 * An immutable pair of a hold time in milliseconds and a switch margin, with value-based equals
 * and hashCode.
 */
package app.effects;

public final class MoodParams {
    public final float holdMs;
    public final float switchMarginPct;
    /**
     * Has the same values as new MoodParams() and as new MoodParams(mask) for any mask.
     */
    public static final MoodParams DEFAULT = new MoodParams(600.0F, 15.0F);

    /**
     * Goes through the int constructor, which ignores its mask and always applies 600 ms and 15.
     */
    public MoodParams() {
        this(0);
    }

    public MoodParams(float holdMs, float switchMarginPct) {
        this.holdMs = holdMs;
        this.switchMarginPct = switchMarginPct;
    }

    public MoodParams(int mask) {
        this(600.0F, 15.0F);
    }

    /**
     * Float.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0. This agrees with
     * hashCode, because Float.hashCode uses the same bit-level view.
     */
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MoodParams)) return false;
        MoodParams moodParams = (MoodParams) o;
        if (Float.compare(this.holdMs, moodParams.holdMs) != 0) return false;
        return Float.compare(this.switchMarginPct, moodParams.switchMarginPct) == 0;
    }

    /**
     * Combines the two float hashes with the usual multiplier of 31.
     */
    public final int hashCode() {
        return (Float.hashCode(this.holdMs) * 31) + Float.hashCode(this.switchMarginPct);
    }

    public final String toString() {
        return "MoodParams(holdMs=" + this.holdMs + ", switchMarginPct=" + this.switchMarginPct + ')';
    }
}
