/*
 * Immutable width, height, frame count and max lod, with a test of whether one chosen difference
 * is greater than one.
 */
package app.effects;

public final class SpreadRange {
    public final int width;
    public final int height;
    public final int frameCount;
    public final int maxLod;

    public SpreadRange(int width, int height, int frameCount, int maxLod) {
        this.width = width;
        this.height = height;
        this.frameCount = frameCount;
        this.maxLod = maxLod;
    }

    /**
     * Axis 1 compares width - height, and any other axis compares frameCount - maxLod. The result
     * is true only for a difference of 2 or more: width 5 and height 3 give true, while 4 and 3
     * give false.
     */
    public boolean hasSpread(int axis) {
        return (axis == 1 ? (width - height) : (frameCount - maxLod)) > 1;
    }
}
