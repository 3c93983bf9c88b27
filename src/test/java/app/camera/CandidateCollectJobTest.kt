/*
 * Checks that collectCandidates hands a range of request items to CandidateRunner and completes
 * the given deferred with the capture result or its failure. The runner runs them on its attached
 * CandidateSession, or keeps them pending until one is attached.
 */
package app.camera

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CandidateCollectJobTest {
    private val config = SessionConfig(hashMapOf(), CaptureRequestKeys(2, null), false)

    @Test
    fun candidateRunsOnAReadySessionOrWaitsForOne() = runBlocking {
        val session = CapturePipelineTest.FakeSession(this)
        val holder = CandidateRunner(this)
        val items = arrayListOf(mapOf("n" to 1), mapOf("n" to 2), mapOf("n" to 3))
        val queued = CompletableDeferred<Any?>()
        // With no session yet, the range 0 until 2 becomes one pending job and nothing reaches the
        // session.
        collectCandidates(items, 0, 2, queued, holder)
        assertEquals(1, holder.pending.size)
        assertTrue(session.calls.isEmpty())

        // A session that becomes ready takes the waiting candidate, then new ones at once.
        holder.attach(CandidateSession(FrameSource(session, coroutineContext), config))
        assertEquals(2, queued.await())
        val direct = CompletableDeferred<Any?>()
        collectCandidates(items, 2, 3, direct, holder)
        assertEquals(3, direct.await())
        assertTrue(holder.pending.isEmpty())
        // The session is opened before any submit.
        assertEquals("open", session.calls.first())
        // There are three submits, matching two items from the first range and one from the
        // second.
        assertEquals(3, session.calls.count { it.startsWith("submit") })
    }

    @Test
    fun aFailedCaptureFailsItsCandidate() = runBlocking {
        val session = CapturePipelineTest.FakeSession(this)
        val source = FrameSource(session, coroutineContext)
        // A failed candidate must not cancel the others sharing the scope.
        val holder = CandidateRunner(CoroutineScope(coroutineContext + SupervisorJob()))
        // The session is set directly, so the candidate runs at once instead of waiting.
        holder.session = CandidateSession(source, config)
        val result = CompletableDeferred<Any?>()
        // Items that are not request maps make the capture fail.
        collectCandidates(arrayListOf("not a request"), 0, 1, result, holder)
        assertTrue(runCatching { result.await() }.exceptionOrNull() is ClassCastException)
        // The failed job is removed from the running set.
        assertTrue(holder.running.isEmpty())
    }
}
