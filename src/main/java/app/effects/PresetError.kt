package app.effects

/** A coded failure: an error [code] and its [message]. */
internal class PresetError(val code: String, val message: String) : PresetFailure()
