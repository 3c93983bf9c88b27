/*
 * Counts holds under lock; release never takes the count below zero, and notifyWaiters wakes every
 * thread waiting on lock.
 */
package app.locks

/**
 * A counted hold with an id; the timeout runnable force-releases it. [state] 1 means released by
 * force; waiters are woken then.
 */
class ForceReleaseGuard(val id: Any) {
    val lock = Object()
    var state = 0
    private var holds = 0

    fun acquire() = synchronized(lock) { holds++ }

    fun isHeld(): Boolean = synchronized(lock) { holds > 0 }

    fun release() = synchronized(lock) { if (holds > 0) holds-- }

    fun notifyWaiters() = synchronized(lock) { lock.notifyAll() }
}
