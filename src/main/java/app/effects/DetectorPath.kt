package app.effects

/** Landmark detector path. */
enum class DetectorPath { DIRECT, TASKS, VIDEO }
