/*
 * Gets the task that Manager.taskFor returns for the owner and suspends until that task yields its
 * value.
 */
package app.camera

import app.tasks.Manager

suspend fun awaitResult(owner: Manager): Any? {
    val task = Manager.taskFor(owner)
    return task.awaitValue()
}
