package app.effects

// The name is checked but not kept.
class PointGroup(
    name: String,
    val points: ArrayList<Vertex>,
    val count: Int,
    val values: DoubleArray?,
    entries: List<*>?
) {
    /**
     * Typed as Any?, so callers must cast before reading entries.
     */
    val entries: Any? = entries
}
