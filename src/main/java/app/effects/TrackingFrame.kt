package app.effects

/**
 * A named record of value arrays, counts, an index list and blend weights.
 */
class TrackingFrame(
	val name: String,
	val pquat: DoubleArray?,
	val faces: Int,
	val indices: IntArray?,
	val weightValues: DoubleArray?,
	val flags: Int,
	val geo: DoubleArray?,
)
