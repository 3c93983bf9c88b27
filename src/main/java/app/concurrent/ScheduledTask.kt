/*
 * ScheduledTask runs its body only if it clears handle first, so a canceller that takes handle
 * first prevents the run, and the body runs at most once per set. SerialQueue only holds queue
 * state.
 */
package app.concurrent

import java.util.Queue
import java.util.concurrent.atomic.AtomicReference

/** A posted task; [handle] is set while it is scheduled and taken by whoever cancels it. */
class ScheduledTask(private val body: Runnable) : Runnable {
    val handle = AtomicReference<Any?>()

    override fun run() {
        if (handle.getAndSet(null) != null) body.run()
    }
}

/** Tasks run one at a time in order; [state] 4 while a worker drains, 1 when idle. */
class SerialQueue(val queue: Queue<Runnable>) {
    var state = 1
    var runs = 0L
}
