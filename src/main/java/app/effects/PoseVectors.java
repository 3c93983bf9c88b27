/*
 * Preallocated two-element double arrays. The references are final, but the contents are meant to
 * be written in place.
 */
package app.effects;

public final class PoseVectors {
    public final double[] rotation    = new double[2];
    public final double[] translation = new double[2];
    public final double[] scale       = new double[2];
    public final double[] eyeLeft     = new double[2];
    public final double[] eyeRight    = new double[2];
}
