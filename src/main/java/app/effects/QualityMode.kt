package app.effects

/** Tracking quality setting. */
enum class QualityMode { ADAPTIVE }
