package app.effects;

/**
 * Plain mutable record; every field starts at zero.
 */
public final class FrameStats {
    public long startNs;
    public long endNs;
    public int frameWidth;
    public int frameHeight;
    public int faceCount;
}
