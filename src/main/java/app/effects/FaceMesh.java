/*
 * Supplies fixed landmark index tables for two eye groups and a projection that writes five
 * coordinates per point into a caller's double array. projectPoint reads only the public static
 * fields below, so callers must set the normalisation sizes, origin, both rotation pairs, scales
 * and mirror flag before they project. Those fields are shared by every caller. Each call returns
 * the offset advanced by five, so points can be packed back to back.
 */
package app.effects;

public abstract class FaceMesh {
    public static final EyeGroup[] groups;

    public static final double[] xSigns;

    public static final double[] ySigns;

    static {
        // Each EyeGroup takes a centre index, the four indices that follow it, a 16-index outline
        // and three indices that also appear in that outline. The second group uses the same
        // layout with its own indices.
        groups = new EyeGroup[]{
                new EyeGroup(
                        468,
                        new int[]{
                                469, 470, 471, 472
                        },
                        new int[]{
                                33, 7, 163, 144, 145,
                                153, 154, 155, 133, 173,
                                157, 158, 159, 160, 161,
                                246,
                        },
                        33,
                        133,
                        159
                ),
                new EyeGroup(
                        473,
                        new int[]{
                                474, 475, 476, 477
                        },
                        new int[]{
                                263, 249, 390, 373, 374,
                                380, 381, 382, 362, 398,
                                384, 385, 386, 387, 388,
                                466,
                        },
                        362,
                        263,
                        386
                ),
        };
        // Read by position, the two tables give the corners (-0.5, 0.5), (0.5, 0.5), (-0.5, -0.5)
        // and (0.5, -0.5) of a unit square centred on zero.
        xSigns = new double[]{-0.5, 0.5, -0.5, 0.5};
        ySigns = new double[]{0.5, 0.5, -0.5, -0.5};
    }

    /**
     * Writes x / normX, 1 - y / normY, a rotated coordinate u, a second rotated coordinate and z
     * into out[offset] through out[offset + 4], then returns offset + 5. For example, with origin
     * 0, cosA 1, sinA 0, scaleV 1, both norms 1 and mirrored false, x = 0.2 and y = 0.4 give 0.2,
     * 0.6 and u = 0.7. out must have room for five entries starting at offset.
     */
    public static int projectPoint(double[] out, int offset, double x, double y,
                            double z) {
        double centeredX = x - originX;
        double centeredY = y - originY;
        double vX = cosA * centeredX + sinA * centeredY;
        vX /= scaleV;
        vX += 0.5;
        // Mirroring flips u around 0.5, so 0.7 becomes 0.3.
        double u = mirrored ? 1 - vX : vX;
        double vMesh = 1 - y / normY;
        out[offset] = x / normX;
        out[offset + 1] = vMesh;
        out[offset + 2] = u;
        // Uses the second rotation pair and scaleU, and subtracts from 0.5 instead of adding, so
        // this axis runs opposite to u.
        double uMesh = sinB * centeredX + cosB * centeredY;
        uMesh /= scaleU;
        uMesh = 0.5 - uMesh;
        out[offset + 3] = uMesh;
        out[offset + 4] = z;
        return offset + 5;
    }

    /**
     * With the default norms and scales of 1 an unconfigured call divides by 1, and while cosA,
     * sinA, cosB and sinB are still 0 both rotated outputs come out as 0.5.
     */
    public static double normX = 1.0;
    public static double normY = 1.0;
    public static double originX;
    public static double originY;
    public static double cosA;
    public static double sinA;
    public static double cosB;
    public static double sinB;
    public static double scaleU = 1.0;
    public static double scaleV = 1.0;
    public static boolean mirrored;
    public static final double[] firstPoint = new double[2];
    public static final double[] secondPoint = new double[2];
    public static final double[] thirdPoint = new double[2];
}
