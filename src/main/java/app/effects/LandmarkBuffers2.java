/*
 * Parallel arrays: index i of xBuf and yBuf forms one point, and sizeBuf holds two floats.
 */
package app.effects;

/* Wiederverwendbare Landmark-Puffer (468 Punkte) */
public final class LandmarkBuffers2 {
    public final float[] xBuf   = new float[468];
    public final float[] yBuf   = new float[468];
    public final float[] sizeBuf= new float[2];
}
