/*
 * Holds a fixed array of twenty doubles, each starting at zero.
 */
package app.effects;

public final class Buffer20 {
    public final double[] vals = new double[20];
}
