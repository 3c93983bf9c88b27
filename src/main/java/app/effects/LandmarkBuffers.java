/*
 * Preallocated parallel arrays for up to 40 entries, each with a texture, frame, alpha, lod and
 * world-space flag, plus count, which starts at zero.
 */
package app.effects;

public final class LandmarkBuffers {
    public final float[] vertices;
    public final int[] textures;
    public final int[] frames;
    public final float[] alphas;
    public final float[] lods;
    public final boolean[] worldSpace;
    public int count;

    public LandmarkBuffers() {
        // 640 floats give 16 per entry for the 40 slots of the other arrays.
        vertices = new float[640];
        textures = new int[40];
        frames = new int[40];
        alphas = new float[40];
        lods = new float[40];
        worldSpace = new boolean[40];
    }
}
