package app.effects

/** Reference to the finite-number check used while normalizing values. */
internal object NormalizeFinite : (Any?, String) -> Double {
    /**
     * Passes the value and key to requireFiniteNumber unchanged.
     */
    override fun invoke(map: Any?, k: String): Double {
        return ConfigValidator.requireFiniteNumber(map, k)
    }
}
