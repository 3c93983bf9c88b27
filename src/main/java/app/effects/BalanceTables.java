/*
 * Lookup table plus scratch arrays for balance geometry. The constructor fills a 440-float table
 * laid out as 5 sets by 11 band points by 2 sides, with 4 floats per entry. Only slots 2 and 3 are
 * written; slots 0 and 1 stay zero. The other arrays are fixed-size buffers that this class never
 * fills.
 */
package app.effects;

public final class BalanceTables {
    /**
     * Each value is the first entry index of a set, since one set spans 11 band points times 2
     * sides, or 22 entries. Multiply by 4 to get the float offset.
     */
    public final int[] B_OFF = {0, 22, 44, 66, 88};
    public final boolean[] B_LEFT  = {false, false, false, true,  true};
    public final boolean[] B_RIGHT = {true,  true,  false, true,  true};
    public final boolean[] B_INV   = {false, false, true,  true,  true};
    public final float[] table = new float[5 * 11 * 2 * 4];
    public boolean ready;
    public final float[] bounds = new float[2 * 2];
    public final float[] maskTransform = new float[2 * 2];
    public final float[] axis = new float[2];
    public final float[] normalizedAxis = new float[2];
    public final float[] upperPoints = new float[6 * 3];
    public final float[] lowerPoints = new float[6 * 3];
    public final float[] cheeks = new float[2 * 2];
    public final float[] point = new float[2];
    public final float[] otherPoint = new float[2];

    public BalanceTables() {
        float[][] rowCodes = {
                {-2f, -1f}, {-1f, 0f}, {-3f, 0f}, {0f, 1f}, {1f, 2f},
        };
        // Each entry has 4 floats; slots 2 and 3 get the brow point value and the set/side offset
        for (int bi = 0; bi < 11; bi++) {
            int[] browIdx = ZoneIndices.UPPER;
            // Position of this band point within ZoneIndices.UPPER, stored as a float; Kotlin's
            // indexOf gives -1 when the point is absent.
            float browPointIndex = kotlin.collections.ArraysKt.indexOf(browIdx, ZoneIndices.BAND[bi]);
            for (int set = 0; set < 5; set++) {
                for (int side = 0; side < 2; side++) {
                    // Example: set 2, band point 3, side 1 gives ((2*11+3)*2+1)*4 = 204.
                    int off = ((set * 11 + bi) * 2 + side) * 4;
                    table[off + 2] = browPointIndex;
                    table[off + 3] = rowCodes[set][side];
                }
            }
        }
    }
}
