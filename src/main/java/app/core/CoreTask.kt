/*
 * A Runnable selected by kind: only kind 23 acts, calling the IndexedAction once for each
 * EventQueue listener, and every other kind does nothing.
 */
package app.core

import app.player.EventQueue
import app.player.IndexedAction

/** Runnable chosen by [kind]; 23 hands an [IndexedAction] to every listener of an [EventQueue]. */
class CoreTask(val kind: Int, val target: Any?, val argument: Any?) : Runnable {
    override fun run() {
        when (kind) {
            23 -> {
                val queue = target as EventQueue
                for (listener in queue.listeners) (argument as IndexedAction).invoke(listener)
            }
        }
    }
}
