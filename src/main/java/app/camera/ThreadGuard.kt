/*
 * Code running inside executor sees flag set, and the finally clears it even when the task throws.
 */
package app.camera

/** Marks the thread that is running a guarded task. */
class ThreadGuard {
    val flag = ThreadLocal<Boolean>()

    // Runs each task on the calling thread, marked while it runs.
    val executor = java.util.concurrent.Executor { task ->
        flag.set(true)
        try {
            task.run()
        } finally {
            flag.remove()
        }
    }
}
