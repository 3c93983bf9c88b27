package app.effects;

/** Last published copy of the perf figures (PerfStats.snapshot). */
public final class StatsSnapshot {
}
