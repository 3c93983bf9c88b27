package app.effects

/** Position of [v] between [lo] and [hi], clamped to 0..1. */
internal fun clampNormalize(v: Double, lo: Double, hi: Double): Double = ((v - lo) / (hi - lo)).coerceIn(0.0, 1.0)
