/*
 * Constant index tables read by makeup code; each value is a face-mesh point number.
 */
package app.effects;

/**
 * Makeup contours in the MediaPipe face-mesh topology (478 points). The lip rings share start
 * (mouth corner 61/78) and direction, so inner[k] pairs with outer[k]; positions 1..9 are the
 * lower lip. Under-eye rows run along each lower lid, outer corner to inner corner.
 */
public final class MakeupIndices {
    /**
     * Both lip rings hold twenty points; changing one ring's order or length breaks the k-to-k
     * pairing.
     */
    public static final int[] LIP_OUTER = {
            61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291, 409, 270, 269, 267, 0, 37, 39, 40, 185};
    public static final int[] LIP_INNER = {
            78, 95, 88, 178, 87, 14, 317, 402, 318, 324, 308, 415, 310, 311, 312, 13, 82, 81, 80, 191};
    public static final int[] UNDER_EYE_RIGHT = {226, 130, 25, 110, 24, 23, 22, 26, 112, 243};
    public static final int[] UNDER_EYE_LEFT = {446, 359, 255, 339, 254, 253, 252, 256, 341, 463};
    /**
     * Both eye contours are the very arrays FaceMesh.groups holds, not copies, so a change to
     * either shows in both.
     */
    public static final int[] EYE_RIGHT = FaceMesh.groups[0].contour;
    public static final int[] EYE_LEFT = FaceMesh.groups[1].contour;

    private MakeupIndices() {
    }
}
