package app.effects

/** The outcome of parsing one model of a look: [ScopedSource] (parsed) or [PresetError]. */
abstract class PresetFailure
