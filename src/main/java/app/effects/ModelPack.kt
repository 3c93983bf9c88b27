package app.effects

/**
 * One glTF node as ModelParser reads it: its mesh and skin (-1 for none), its rest translation,
 * rotation and scale (null when the node gives a matrix), its child count and morph weights.
 */
class ModelPack(
	val name: String,
	val mesh: Int,
	val trs: DoubleArray?,
	val skin: Int,
	val quaternion: DoubleArray?,
	val childCount: Int,
	val weights: DoubleArray?,
)
