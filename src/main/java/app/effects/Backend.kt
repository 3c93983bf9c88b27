package app.effects

/** Compute backend of the landmark model. */
enum class Backend { CPU, GPU }
