/*
 * Called with the job's end cause: the candidate always leaves running, and only a non-null cause
 * completes its result exceptionally.
 */
package app.camera

import kotlinx.coroutines.Job

/** Ends a launched candidate: it leaves the running set, and a failure reaches its result. */
class Watcher(
    val holder: CandidateRunner,
    val job: Job,
    val candidate: Candidate,
    val session: CandidateSession,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        holder.running.remove(candidate)
        if (cause != null) candidate.result.completeExceptionally(cause)
    }
}
