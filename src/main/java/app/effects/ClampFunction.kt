package app.effects

/**
 * `(Double, DoubleArray, String) → Double` clamp closure over [warnings], forwarding to
 * ConfigValidator.clampToRange.
 */
class ClampFunction(val warnings: java.util.ArrayList<String>) : (Double, DoubleArray, String) -> Double {
    /**
     * clampToRange takes the warnings first and the value second.
     */
    override fun invoke(
        value: Double,
        range: DoubleArray,
        key: String,
    ): Double = ConfigValidator.clampToRange(warnings, value, range, key)
}
