/*
 * Runs capture candidates in the given scope against a CandidateSession, completing each
 * candidate's result with what capture returns. attach makes a session current, waits for it to be
 * ready, then empties pending under the mutex and launches each candidate it took, with a Watcher
 * on its completion.
 */
package app.camera

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs capture candidates on the current session; candidates that come while no session is
 * ready wait in [pending] until [attach] hands them to one.
 */
class CandidateRunner(private val scope: CoroutineScope) {
    @Volatile var session: CandidateSession? = null
    val lock = Mutex()
    val pending: MutableCollection<Candidate> = ArrayList()
    // Candidates launched and not yet finished.
    val running: MutableSet<Candidate> = java.util.Collections.synchronizedSet(LinkedHashSet())

    fun launchCandidate(candidate: Candidate, session: CandidateSession): Job {
        running.add(candidate)
        return scope.launch { candidate.result.complete(session.capture(candidate)) }
    }

    /** Makes session current and, once it is ready, launches every candidate that was waiting. */
    suspend fun attach(session: CandidateSession) {
        this.session = session
        // A session that never gets ready stays current but launches nothing, and pending keeps
        // its candidates.
        if (!session.awaitReady()) return
        val waiting = lock.withLock { pending.toList().also { pending.clear() } }
        for (candidate in waiting) {
            val handle = launchCandidate(candidate, session)
            handle.invokeOnCompletion(Watcher(this, handle, candidate, session))
        }
    }
}
