/*
 * Immutable holder that lets a Runnable be passed around as a value.
 */
package app.channel;

/**
 * Wraps a [Runnable].
 */
public final class TaskHandle {
    public final Runnable task;
    public TaskHandle(Runnable task) { this.task = task; }
}
