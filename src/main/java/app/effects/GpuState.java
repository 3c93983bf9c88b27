/*
 * A mutable per-index record of whether a GPU path is enabled, its backend label, a failure flag,
 * and the start, end and duration of its last run in nanoseconds.
 */
package app.effects;

public final class GpuState {
    public boolean enabled;
    public final boolean preferred;
    public long lastStartNs;
    public long lastEndNs;
    public long lastDurationNs;
    public String backend;
    public final int index;
    public boolean failed;

    /**
     * preferred is fixed at the starting enabled value, so it keeps that value after enabled or
     * failed change. backend starts as "gpu" only when enabled and is empty otherwise. The three
     * timings start at -1.
     */
    public GpuState(boolean enabled, int index) {
        this.index = index;
        this.enabled = enabled;
        backend = enabled ? "gpu" : "";
        preferred = enabled;
        lastStartNs = -1;
        lastEndNs = -1;
        lastDurationNs = -1;
    }
}
