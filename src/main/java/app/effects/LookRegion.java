/*
 * Immutable value naming a contiguous vertex range (offset, count) and how to draw it; every field
 * is fixed at construction.
 */
package app.effects;

/** One makeup region: draw mode (5 strip, 6 fan), kind, first vertex and vertex count. */
public final class LookRegion {
    public final int mode;
    public final String kind;
    public final int offset;
    public final int count;

    public LookRegion(int mode, String kind, int offset, int count) {
        this.mode = mode;
        this.kind = kind;
        this.offset = offset;
        this.count = count;
    }
}
