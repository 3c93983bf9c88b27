/*
 * Constant index tables only: the private constructor prevents instances. The arrays are shared
 * static objects, so writing any entry changes it for every reader.
 */
package app.effects;

/**
 * Brow-band landmarks (MediaPipe face mesh). BAND runs across the upper brow line through the
 * glabella (9), BAND_PAIR is the lower brow line under it (8 on the midline); UPPER and LOWER
 * are the inner 9 of each, the shader's 9 brow points.
 */
public final class ZoneIndices {
    public static final int[] BAND = {70, 63, 105, 66, 107, 9, 336, 296, 334, 293, 300};
    public static final int[] BAND_PAIR = {46, 53, 52, 65, 55, 8, 285, 295, 282, 283, 276};
    public static final int[] UPPER = {63, 105, 66, 107, 9, 336, 296, 334, 293};
    public static final int[] LOWER = {53, 52, 65, 55, 8, 285, 295, 282, 283};

    private ZoneIndices() {
    }
}
