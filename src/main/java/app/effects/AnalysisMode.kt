package app.effects

/** Performance mode of the analysis: full quality, automatic, or battery saver. */
enum class AnalysisMode { QUALITY, AUTO, SAVER }
