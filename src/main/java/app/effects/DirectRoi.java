/*
 * Value holder for a region given by centre, width, height and rotation, compared and hashed field
 * by field.
 */
package app.effects;

public final class DirectRoi {
    public float cx;
    public float cy;
    public float h;
    /**
     * rot is final while cx, cy, w and h stay public and mutable, and equals and hashCode read all
     * five, so changing a field of an instance used as a hash key leaves it under its old hash.
     */
    public final float rot;

    public DirectRoi(float cx, float cy, float w, float h, float rot) {
        this.cx = cx;
        this.cy = cy;
        this.w = w;
        this.h = h;
        this.rot = rot;
    }

    public float w;

    /**
     * Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which matches
     * Float.hashCode, so equal instances always hash alike.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DirectRoi)) return false;
        DirectRoi r = (DirectRoi) other;
        if (Float.compare(this.cx, r.cx) != 0) return false;
        if (Float.compare(this.cy, r.cy) != 0) return false;
        if (Float.compare(this.w, r.w) != 0) return false;
        if (Float.compare(this.h, r.h) != 0) return false;
        return Float.compare(this.rot, r.rot) == 0;
    }

    @Override
    public final int hashCode() {
        // Combines the five hashes in the order cx, cy, w, h, rot with multiplier 31; int overflow
        // simply wraps.
        int hash = Float.hashCode(this.cx);
        int result = hash * 31 + Float.hashCode(this.cy);
        result = result * 31 + Float.hashCode(this.w);
        result = result * 31 + Float.hashCode(this.h);
        return result * 31 + Float.hashCode(this.rot);
    }

    @Override
    public final String toString() {
        return "DirectRoi(cx=" + this.cx + ", cy=" + this.cy + ", w=" + this.w + ", h=" + this.h + ", rot=" + this.rot + ")";
    }
}
