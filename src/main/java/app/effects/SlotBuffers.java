/*
 * Three eight-slot arrays of doubles, ints and booleans, starting at zero and false.
 */
package app.effects;

public final class SlotBuffers {
    public final double[] vals = new double[8];
    public final int[] ids = new int[8];
    public final boolean[] flags = new boolean[8];
}
