/*
 * TrackerTask, run on any thread, stores its step count in the shared volatile Tracker and counts
 * the update.
 */
package camera.tracking

/** Follows the zoom relative to its anchor level. */
class Tracker {
    @Volatile var steps = 0
    @Volatile var updates = 0
}

/** Moves [tracker] to [steps] away from its anchor. */
class TrackerTask(val steps: Int, val previous: Int, val flags: Int, val tracker: Tracker) : Runnable {
    override fun run() {
        tracker.steps = steps
        tracker.updates++
    }
}
