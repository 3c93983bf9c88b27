/*
 * Holds one eye's landmark indices in final fields. The iris centre, the two corners and the lid
 * top are single indices, and the ring and contour are kept as the very arrays passed in.
 */
package app.effects;

/** Landmarks of one eye: iris centre, iris ring, lid contour, corners and lid top. */
public final class EyeGroup {
    public final int iris;
    public final int[] ring;
    public final int[] contour;
    public final int cornerA;
    public final int cornerB;
    public final int top;

    public EyeGroup(int iris, int[] ring, int[] contour, int cornerA, int cornerB, int top) {
        this.iris = iris;
        this.ring = ring;
        this.contour = contour;
        this.cornerA = cornerA;
        this.cornerB = cornerB;
        this.top = top;
    }
}
