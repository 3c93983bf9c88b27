/*
 * Immutable record of one cached look; size mirrors sizeBytes and score is lastUsedMs as a Double,
 * so ascending score puts the oldest use first.
 */
package app.effects

/** One cached look: its url hash, body size and when it was last used. */
class CacheEntryInfo(val urlHash: String, val sizeBytes: Long, val lastUsedMs: Long) {
    val size: Long get() = sizeBytes
    /** Sort key of ScoreComparator: least recently used first. */
    @JvmField val score: Double = lastUsedMs.toDouble()
}
