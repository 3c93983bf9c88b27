/*
 * An immutable record of a span's start and end times in milliseconds, its size and its layer
 * count, with getters for every field except layers.
 */
package app.effects;

public final class FrameTiming {
    public final long startMs;
    public final long endMs;
    public final int width;
    public final int height;
    public final int layers;

    /**
     * The end time is the last argument, after layers, rather than next to the start time as in
     * the field order.
     */
    public FrameTiming(long startMs, int width, int height, int layers, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.width = width;
        this.height = height;
        this.layers = layers;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final long getEndMs() {
        return this.endMs;
    }

    public final long getStartMs() {
        return this.startMs;
    }
}
