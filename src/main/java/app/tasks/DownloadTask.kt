/*
 * DownloadTask holds its latest TaskResult. TaskQueue keeps insertion-ordered active and completed
 * sets and a map by key. process removes the task from completed and calls onProcessed only if it
 * was there. Repeating the call for the same task, or passing an active one, therefore does
 * nothing.
 */
package app.tasks

/** A download whose latest [TaskResult] is kept; [onStateChanged] runs after each change. */
class DownloadTask(val onStateChanged: Runnable) {
    var currentState: TaskResult? = null
}

/** One state of a download: its [callback], the [handle] of its manager and its key. */
class TaskResult(val callback: Runnable, val handle: Holder?, private val key: String?) {
    fun key(): String? = key
}

/** Mutable slot. */
class Holder(@JvmField var value: Any?)

/** A task that can be cancelled. */
fun interface CancelableTask {
    fun cancel(mayInterruptIfRunning: Boolean): Boolean
}

/** Active and completed downloads; [process] hands a completed one to [onProcessed] once. */
class TaskQueue(private val onProcessed: (DownloadTask) -> Unit) {
    val active = LinkedHashSet<DownloadTask>()
    val completed = LinkedHashSet<DownloadTask>()
    val byKey = HashMap<String, DownloadTask>()

    fun process(task: DownloadTask) {
        if (completed.remove(task)) onProcessed(task)
    }
}
