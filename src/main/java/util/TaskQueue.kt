/*
 * Runs tasks one at a time, in submission order, on a single daemon thread.
 */
package util

import java.util.concurrent.Executors

/** One background thread that runs queued tasks in order. */
object TaskQueue {
    /**
     * Because it is a daemon, it does not keep the process alive, and queued tasks may never run.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "task-queue").apply { isDaemon = true } }

    fun enqueue(task: Runnable) {
        // A task that blocks delays every task queued after it.
        executor.execute(task)
    }
}
