package app.effects

/**
 * A named record of three count/value-array pairs.
 */
class ModelPack(
	val name: String,
	val age: Int,
	val fieldVector: DoubleArray?,
	val flags: Int,
	val quaternion: DoubleArray?,
	val trailN: Int,
	val weightValues: DoubleArray?,
)
