/*
 * Holds a fixed 1434-float landmark array, the same length as PointFilterSet's filter array, and a
 * present flag that starts false.
 */
package app.effects;

public final class LandmarkFlags {
    public final float[] landmarks;
    public boolean present;

    public LandmarkFlags() {
        landmarks = new float[1434];
    }
}
