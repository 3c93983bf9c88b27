/*
 * Wraps a CompletableDeferred. complete returns true only for the first value and ignores later
 * ones, and Task.awaitValue suspends each caller until that first value arrives. taskFor lets Java
 * reach the Task.
 */
package app.tasks

import kotlinx.coroutines.CompletableDeferred

/** Holds one value that is set once and awaited by any number of callers. */
class Manager {
    private val task = Task()

    fun complete(value: Any?): Boolean = task.value.complete(value)

    // Active until the value is set.
    fun isActive(): Boolean = !task.value.isCompleted

    class Task {
        internal val value = CompletableDeferred<Any?>()

        suspend fun awaitValue(): Any? = value.await()
    }

    companion object {
        @JvmStatic
        fun taskFor(owner: Manager): Task = owner.task
    }
}
