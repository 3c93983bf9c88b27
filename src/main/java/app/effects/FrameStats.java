/*
 * A mutable per-frame record of timestamp, fence, size and texture id, all starting at zero.
 */
package app.effects;

public final class FrameStats {
    public long timestamp;
    public long fence;
    public int width;
    public int height;
    public int texture;
}
