package app.tuning

/** A value kept on multiples of [step]. */
class SteppedValue(var value: Int, val step: Int)
