/*
 * Mutable 3D transform state. Rotation, position and the 3x3 matrix start at zero, the three
 * scales at 1, and order at 0.
 */
package app.effects;

public final class Transform3State {
    public final double[] rotation = new double[3];
    public int order;
    public double scaleZ = 1.0;
    public double scaleX = 1.0;
    public double scaleY = 1.0;
    public final double[] matrix = new double[3 * 3];

    public final double[] position = new double[3];
}
