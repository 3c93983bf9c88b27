/*
 * Plain immutable stylize settings, with DEFAULT as the starting set.
 */
package app.effects

/** Stylize extension values (edge and colorPop modes, formatVersion 18) and the reveal [key]. */
class EdgeParams(
    val overlay: Any?,
    val edgeStrength: Double,
    val paintAmount: Double,
    val key: TimedEvent?,
    val spinRate: Double,
    val edgeColor: DoubleArray,
    val edgeColor2: DoubleArray,
    val popAngle: Double,
    val popSpread: Double,
    val saturation: Double,
    val satSkinKeep: Double,
    val edgeKeep: Double,
    val edgeCore: Double,
    val popGrey: Double,
    val popSkinKeep: Double,
    val faceKeep: Double,
) {
    companion object {
        /**
         * Zero edge strength, paint and spin, with no overlay and no reveal key; edgeColor (1, 1,
         * 1), edgeColor2 (1, 0, 1), popSpread 30, saturation 1, edgeCore 0.5 and popGrey 1 are the
         * starting values.
         */
        @JvmField val DEFAULT = EdgeParams(null, 0.0, 0.0, null, 0.0, doubleArrayOf(1.0, 1.0, 1.0), doubleArrayOf(1.0, 0.0, 1.0),
            0.0, 30.0, 1.0, 0.0, 0.0, 0.5, 1.0, 0.0, 0.0)
    }
}
