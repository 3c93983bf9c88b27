/*
 * Wraps items startIndex to endIndex in a Candidate. If the holder's session becomes ready, the
 * candidate is launched on it and its job is watched. Otherwise the candidate is queued on the
 * holder for later.
 */
package app.camera

import java.util.ArrayList
import java.util.Objects
import kotlinx.coroutines.CompletableDeferred
import log.Logger

suspend fun collectCandidates(items: ArrayList<*>, startIndex: Int, endIndex: Int, result: CompletableDeferred<Any?>, holder: CandidateRunner) {
    val candidate = Candidate(items, startIndex, endIndex, result)
    val session = holder.session
    if (session != null && session.awaitReady()) {
        val handle = holder.launchCandidate(candidate, requireNotNull(session))
        // The Watcher is attached to the launched job so that, when the job completes, it has the
        // holder, the handle, the candidate and the session the job ran on.
        handle.invokeOnCompletion(Watcher(holder, handle, candidate, requireNotNull(session)))
        return
    }
    // No ready session: queue the candidate under the holder's lock
    val lock = holder.lock
    lock.lock()
    try {
        holder.pending.add(candidate)
    } finally {
        lock.unlock(null)
    }
    if (Logger.isLoggable(3, "CXCP")) {
        Objects.toString(candidate)
    }
}
