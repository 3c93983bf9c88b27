package app.effects

/** Landmark model size on the DIRECT path. */
enum class ModelVariant { LIGHT, FULL }
