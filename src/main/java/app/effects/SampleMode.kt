package app.effects

/** How FaceTrackerEngine.sampleLandmarks produced its landmarks. */
enum class SampleMode { EXACT, INTERPOLATE, CLAMP, FALLBACK }
