package app.effects;

public final class SpreadRange {
    public final int maxX;
    public final int minX;
    public final int maxY;
    public final int minY;

    public SpreadRange(int maxX, int minX, int maxY, int minY) {
        this.maxX = maxX;
        this.minX = minX;
        this.maxY = maxY;
        this.minY = minY;
    }

    /**
     * Axis 1 tests x and any other value tests y. Returns true only when max minus min exceeds 1.
     */
    public boolean hasSpread(int axis) {
        return (axis == 1 ? (maxX - minX) : (maxY - minY)) > 1;
    }
}
