package app.effects

/**
 * Parallel-array event timeline: primitive arrays hold one entry per event,
 * indexed from 0 to [count].
 */
class EffectTimeline {
  /** Event name indexes, one per entry. */
  val eventIds = IntArray(20)
  val actionIds = IntArray(20)
  /** 0 = hidden, 1 = visible, -1 = any other initial state. */
  val initialStates = IntArray(20)
  /** Time given for each entry. */
  val times = DoubleArray(20)
  /** Timing ratio for play actions, 0 otherwise. */
  val ratios = DoubleArray(20)
  var count = 0
  var cursor = 0
  var hasEvent = false
  /**
   * Entry indexes marked by [record]: up to 8 event marks, taken only
   * before any action mark, and up to 4 action marks.
   */
  val eventMarks = IntArray(8)
  var eventMarkCount = 0
  val actionMarks = IntArray(4)
  var actionMarkCount = 0
  val spareMarks = IntArray(4)
  /** While above zero, [record] adds nothing. */
  var nestingLevel = 0
  /**
   * Append one entry; a nonzero [eventId] sets [hasEvent].
   */
  fun append(eventId: Int, actionId: Int, initialState: Int, time: Double, ratio: Double) {
    // Through record, at most 12 entries are added (8 events, 4 actions), which fits the 20-slot
    // arrays.
    val i = count
    eventIds[i] = eventId
    actionIds[i] = actionId
    initialStates[i] = initialState
    times[i] = time
    ratios[i] = ratio
    if (eventId != 0) hasEvent = true
    count = i + 1
  }
  /**
   * Mark the next entry as an event ([kind] 0) or an action and append it.
   * Nothing is recorded once the matching mark set is full, or for an event
   * after an action mark.
   */
  fun record(
      kind: Int,
      event: String,
      action: String,
      initial: String,
      time: Double,
      timing: ContourParams?,
  ) {
    if (nestingLevel > 0) return
    if (kind == 0) {
      // Events are taken only before the first action mark. Once any action is recorded, later
      // event records are dropped even if event slots remain.
      if (eventMarkCount >= 8 || actionMarkCount > 0) {
        return
      }
      // The mark holds the index of the entry appended below.
      eventMarks[eventMarkCount++] = count
    } else {
      if (actionMarkCount >= 4) return
      actionMarks[actionMarkCount++] = count
    }
    // Only play actions with timing carry a ratio.
    val ratio = if (action == "play" && timing != null) timing.duration * 1000.0 / timing.framesPerSecond else 0.0
    // Unknown names map to 0, the same as the first listed name. An event id of 0 does not set
    // hasEvent.
    val event = AssetNames.eventNames.indexOf(event).let { if (it < 0) 0 else it }
    val action = AssetNames.actionNames.indexOf(action).let { if (it < 0) 0 else it }
    append(
        event,
        action,
        when (initial) {
          "hidden" -> 0
          "visible" -> 1
          else -> -1
        },
        time,
        ratio,
    )
  }
}
