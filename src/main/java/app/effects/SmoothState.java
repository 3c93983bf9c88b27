/*
 * Mutable smoothing state with a 48-float history and a speed of 2.0; progress, value and both
 * timestamps start at zero.
 */
package app.effects;

public final class SmoothState {
    public final float[] history;
    public float progress;
    public double speed;
    public long startNs;
    public double value;
    public long lastNs;

    public SmoothState() {
        history = new float[48];
        speed = 2.0;
    }
}
