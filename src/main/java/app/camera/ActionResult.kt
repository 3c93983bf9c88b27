package app.camera

/** Outcome of a focus-and-metering action: whether focus was reached. */
class ActionResult(val isFocusSuccessful: Boolean)
