/*
 * Pairs a float array with an int index array; the constructor takes values before indices.
 */
package app.effects;

public final class IndexedFloats {
    public final int[] indices;
    public final float[] values;

    public IndexedFloats(float[] values, int[] indices) {
        this.indices = indices;
        this.values = values;
    }
}
