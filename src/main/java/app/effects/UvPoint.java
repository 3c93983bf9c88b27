/*
 * Immutable index paired with u and v coordinates, compared by value on all three fields.
 */
package app.effects;

public final class UvPoint {
    public final int   index;
    public final float u;
    public final float v;

    public UvPoint(int index, float u, float v) {
        this.index = index;
        this.u = u;
        this.v = v;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UvPoint)) return false;
        UvPoint pt = (UvPoint) o;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which keeps
        // equals consistent with Float.hashCode.
        return index == pt.index
                && Float.compare(u, pt.u) == 0
                && Float.compare(v, pt.v) == 0;
    }

    @Override
    public int hashCode() {
        // Standard 31-based combination. For example, index 1 with u and v both 0 gives
        // (31*1+0)*31+0 = 961.
        int result = Integer.hashCode(index);
        result = 31 * result + Float.hashCode(u);
        result = 31 * result + Float.hashCode(v);
        return result;
    }

    @Override
    public String toString() {
            return "Pt(idx=" + index + ", u=" + u + ", v=" + v + ")";
    }
}
