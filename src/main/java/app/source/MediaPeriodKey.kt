package app.source

/** Identifies one media period: the period's uid and its window sequence number. */
data class MediaPeriodKey(val uid: Any, val windowSequence: Long)
