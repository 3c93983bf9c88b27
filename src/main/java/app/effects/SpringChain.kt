package app.effects

/**
 * One spring chain of a model, from joint [root] to [tip] (null = to the chain's end): pull toward
 * the rest pose, damping, gravity (units/s²), head collision radius (< 0 off) and bend limit.
 */
class SpringChain(
    val root: String,
    val tip: String?,
    val stiffness: Double,
    val damping: Double,
    val gravity: DoubleArray,
    val radius: Double,
    val maxAngleDeg: Double,
)
