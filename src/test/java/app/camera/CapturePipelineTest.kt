/*
 * Tests FrameSource, the session slots it hands out and its capture pipeline against FakeSession,
 * which records every call by name and answers each with a Deferred that finishes only after a
 * yield. The assertions compare those recorded call strings, so the order in which FrameSource
 * issues requests is part of what is checked. The first two tests run everything on the
 * runBlocking loop with an unconfined source. The last two use Dispatchers.Default and block on
 * the pipeline's futures with a five-second limit. The file-wide suppressions let the tests reach
 * declarations and parameter types not otherwise visible to them.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package app.camera

import androidx.camera.camera2.pipe.AeMode
import androidx.camera.camera2.pipe.Lock3ABehavior
import androidx.camera.core.impl.Config
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.coroutines.async
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class CapturePipelineTest {
    /** A session whose every request completes a little later, on the scope it is given. */
    class FakeSession(private val scope: CoroutineScope) : CameraSession {
        /**
         * Synchronized because in the Dispatchers.Default tests calls can be recorded from several
         * threads at once.
         */
        val calls: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
        var failRepeating = false

        /**
         * Records the call at once, before anything is awaited, so the list shows the order of
         * requests rather than of completions. The Deferred yields once and then throws for a
         * startRepeating call when failRepeating is set; otherwise it produces value, which
         * defaults to the call string.
         */
        private fun later(call: String, value: Any? = call): Deferred<*> {
            calls += call
            return scope.async {
                yield()
                if (failRepeating && call.startsWith("startRepeating")) throw IllegalStateException("camera closed")
                value
            }
        }

        override fun openCapture() = later("open", "session-1")
        override fun buildRequest(spec: Map<*, *>?, override: Config.OptionPriority?) = later("build $spec $override")
        override fun configureOutputs(outputConfigs: List<*>?, surfaces: List<*>?, unconfiguredConfigs: List<*>?) = later("outputs")
        override fun applyRequest(fresh: Map<*, *>?, type: ParameterType?, override: Config.OptionPriority?) = later("apply $fresh $type $override")
        /**
         * Returns the given list unchanged and throws on null.
         */
        override fun selectSizes(sizes: ArrayList<*>?, avcPriority: Int, stabilizationMode: Int, effectMode: Int): List<*> = sizes!!
        override fun setZoom(percent: Int) = later("zoom $percent")
        override fun runPending(block: SuspendLambda?): Any? = null
        /**
         * Sorting by key text makes the recorded map independent of hash order. The Deferred's
         * value is the request's n entry, which is what ends up in FrameSource.captured.
         */
        override fun submitRequest(keys: CaptureRequestKeys?, request: Map<*, *>?) = later("submit ${keys!!.template} ${request!!.toSortedMap(compareBy { it.toString() })}", request["n"])
        override fun startRepeating(outputs: List<*>?) = later("startRepeating $outputs")
        override fun stopRepeating() = later("stopRepeating")
        override fun lock3A(previewRateRanges: List<*>?, supportedExposureCompensationRange: List<*>?, extendedSceneModeCaptureStages: List<*>?, lockBehavior: Lock3ABehavior?, aeMode: AeMode?, timeoutSeconds: Long) = later("3a")
        override fun setTorch(on: Boolean, processes: Set<*>?) = later("torch $on")
        /**
         * Recorded directly, with no Deferred, so nothing waits on it.
         */
        override fun close() { calls += "close" }
    }

    /**
     * Parameters {ae=1}, keys whose template 2 appears in every submit line, and a true flag. As
     * the traces show, a session started with this flag turns the torch on before it starts
     * repeating, while one started with false does not.
     */
    private val config = SessionConfig(hashMapOf<Any, Any>("ae" to 1), CaptureRequestKeys(2, "still"), true)

    @Test
    fun captureSequenceRunsThroughTheSteps() = runBlocking {
        val session = FakeSession(this)
        // The session's Deferreds run on the runBlocking event loop, so they complete only when
        // the test suspends on them.
        val source = FrameSource(session, Dispatchers.Unconfined)
        assertEquals("session-1", source.start())
        source.startSession(config, 0, listOf("preview"))
        // Applies the parameters once as SESSION_CONFIG, then submits each request merged with
        // ae=1, captureMode=3 and its own entries. For example, {n=2} becomes submit 2 {ae=1,
        // captureMode=3, n=2}, and the result 2 matches the two requests.
        assertEquals(2, source.applyConfig(config, 3, listOf(mapOf("n" to 1), mapOf("n" to 2))))
        assertEquals(listOf(1, 2), source.captured)
        // flush takes a continuation as its last argument; this intrinsic hands it the test's own
        // continuation, so the call can either finish at once or suspend until the flush
        // completes.
        suspendCoroutineUninterceptedOrReturn<Any?> { FrameSource.flush(source, 5L, true, it) }
        assertEquals(listOf(
            "open", "torch true", "startRepeating [preview]", "apply {ae=1} SESSION_CONFIG OPTIONAL",
            "submit 2 {ae=1, captureMode=3, n=1}", "submit 2 {ae=1, captureMode=3, n=2}",
            // Flushing gives back the slot: the torch goes off.
            "torch false",
        ), session.calls)
        assertTrue(source.slots.isEmpty())
    }

    @Test
    fun slotsAreGivenBackOneByOne() = runBlocking {
        val session = FakeSession(this)
        val source = FrameSource(session, Dispatchers.Unconfined)
        // Slot 0 gets an empty config with the torch flag false and no outputs, so only
        // startRepeating [] is recorded for it.
        source.startSession(SessionConfig(hashMapOf(), CaptureRequestKeys(1, null), false), 0, emptyList<Any>())
        source.startSession(config, 1, emptyList<Any>())
        // Resetting slot 0 applies its empty parameter map with the DEFAULT type.
        source.reset(0)
        source.closeResource(7)
        source.releaseSlot(1)
        // createSession asks for a request build with OPTIONAL priority. The awaited value is the
        // recorded call text because later returns its call string by default.
        assertEquals("build {a=1} OPTIONAL", CameraSession.createSession(session, mapOf("a" to 1)).await())
        assertEquals(listOf(
            "startRepeating []", "torch true", "startRepeating []",
            "apply {} DEFAULT OPTIONAL",
            // Slot 7 was never taken: nothing to stop. Releasing the last slot closes the session.
            "stopRepeating", "torch false", "close", "build {a=1} OPTIONAL",
        ), session.calls)
    }

    @Test
    fun preAndPostCaptureFuturesTakeAndReturnSlots() = runBlocking {
        // Work runs on real threads here, so the calls list must be synchronized and the futures
        // are waited on with a timeout.
        val session = FakeSession(CoroutineScope(Dispatchers.Default))
        val source = FrameSource(session, Dispatchers.Default)
        // Config and outputs are set directly instead of through startSession.
        source.config = config
        source.outputs = listOf("jpeg")
        val pipeline = source.getCameraCapturePipeline(0, 2)
        pipeline.invokePreCapture().get(5, TimeUnit.SECONDS)
        // With arguments 0 and 2, the pre-capture step holds slots 0 and 1.
        assertEquals(setOf(0, 1), source.slots.keys)
        pipeline.invokePostCapture().get(5, TimeUnit.SECONDS)
        assertTrue(source.slots.isEmpty())
        // Post-capture gives both slots back, and each release turns the torch off once.
        assertEquals(2, session.calls.count { it == "torch false" })
    }

    @Test
    fun aFailedStepFailsTheFuture() {
        val session = FakeSession(CoroutineScope(Dispatchers.Default))
        // Makes every startRepeating Deferred throw.
        session.failRepeating = true
        val source = FrameSource(session, Dispatchers.Default)
        source.config = config
        val error = runCatching { source.getCameraCapturePipeline(0, 1).invokePreCapture().get(5, TimeUnit.SECONDS) }.exceptionOrNull()
        // The future wraps the step's exception, and the slot taken before the failure is given
        // back.
        assertTrue(error is ExecutionException)
        assertEquals("camera closed", error!!.cause!!.message)
        assertTrue(source.slots.isEmpty())
    }
}
