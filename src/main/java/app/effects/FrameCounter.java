/*
 * Keeps one process-wide volatile frame count in a static field; the singleton instance holds no
 * state.
 */
package app.effects;

public final class FrameCounter {

    public static final FrameCounter INSTANCE = new FrameCounter();

    public static volatile int count;
}
