package app.effects

/**
 * `(Double, DoubleArray, String) → Double` clamp closure over [values], forwarding to
 * ConfigValidator.clampToRange.
 */
class ClampFunction(val values: java.util.ArrayList<String>) : (Double, DoubleArray, String) -> Double {
    /**
     * clampToRange takes values first and the value second.
     */
    override fun invoke(
        `val`: Double,
        range: DoubleArray,
        key: String,
    ): Double = ConfigValidator.clampToRange(values, `val`, range, key)
}
