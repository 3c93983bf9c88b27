/*
 * Holds two float arrays side by side, kept by reference without copying.
 */
package app.effects;

public final class FloatPair {
    public final float[] first;
    public final float[] second;

    public FloatPair(float[] first, float[] second) {
        this.first = first;
        this.second = second;
    }
}
