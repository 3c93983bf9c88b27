/*
 * An immutable record of a name, a time in milliseconds and whether it is active.
 */
package app.effects;

public final class TimedFlag {
    public final String name;
    public final long timeMs;
    public final boolean active;

    public TimedFlag(String name, long timeMs, boolean active) {
        this.name = name;
        this.timeMs = timeMs;
        this.active = active;
    }
}
