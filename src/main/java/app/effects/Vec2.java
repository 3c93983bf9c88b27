/*
 * An immutable two-dimensional pair of doubles.
 */
package app.effects;

public final class Vec2 {
    public final double x;
    public final double y;

    public Vec2(double x, double y) { this.x = x; this.y = y; }
}
