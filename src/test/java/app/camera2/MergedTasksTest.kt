/*
 * Checks two task helpers through what they hand on: CameraRetryPolicy's retry decisions for a few
 * attempt records, and DispatchTask's delivery of a boolean for kinds 0, 2, 5 and 6. Each
 * DispatchTask is built from a kind, a target and a value, and it does its work in run(). The test
 * reads the outcome from whatever the target passes on: a channel reply, an event sink, a stage
 * callback or ProcessorState's fields.
 */
package app.camera2

import app.capture.RetryDecision
import app.events.EventSinkHolder
import app.processing.SwitchableStage
import app.processing.ProcessorHolder
import app.retry.AttemptInfo
import app.state.ProcessorState
import androidx.camera.core.CameraUnavailableException
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library-internal branches merged into this package's task classes. */
@RunWith(RobolectricTestRunner::class)
class MergedTasksTest {
    @Test
    fun retryPolicyStopsUnavailableStartsAfterTwoAttempts() {
        val policy = CameraRetryPolicy()
        // A plain RuntimeException is retried when the third value is 1 but not when it is 2. A
        // CameraUnavailableException is still retried at 2, and with no exception there is no
        // retry.
        assertEquals(RetryDecision.NO_RETRY, policy.decide(AttemptInfo(2, RuntimeException(), 2)))
        assertTrue(policy.decide(AttemptInfo(2, RuntimeException(), 1)).retry)
        assertTrue(policy.decide(AttemptInfo(2, CameraUnavailableException(1, "busy"), 2)).retry)
        assertEquals(RetryDecision.NO_RETRY, policy.decide(AttemptInfo(1, null, 1)))
    }

    @Test
    fun dispatchTaskKinds() {
        val replies = ArrayList<Any?>()
        val result = object : MethodChannel.Result {
            override fun success(r: Any?) { replies.add(r) }
            override fun error(c: String, m: String?, d: Any?) {}
            override fun notImplemented() {}
        }
        DispatchTask(0, result, true).run()
        assertEquals(listOf<Any?>(true), replies)

        val holder = EventSinkHolder()
        // This true is sent while no listener is attached. The expected replies hold only the kind
        // 0 value and the later false, so it is never replayed to the sink added next.
        DispatchTask(2, holder, true).run()
        holder.onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) { replies.add(event) }
            override fun error(c: String?, m: String?, d: Any?) {}
            override fun endOfStream() {}
        })
        DispatchTask(2, holder, false).run()
        assertEquals(listOf<Any?>(true, false), replies)

        val pushed = ArrayList<Boolean>()
        val basis = SwitchableStage { pushed.add(it) }
        val wrapper = com.google.android.gms.internal.firebase_auth_api.h_2().apply { c = basis }
        DispatchTask(5, wrapper, true).run()
        // A second equal value does not reach the stage, so the stage sees true only once.
        DispatchTask(5, wrapper, true).run()
        assertEquals(listOf(true), pushed)

        val applied = ArrayList<Boolean>()
        val processor = ProcessorState { applied.add(it) }
        // Before state is set to 2, a request is only recorded as requested and nothing is
        // applied.
        DispatchTask(6, ProcessorHolder(processor), true).run()
        assertTrue(processor.requested)
        assertTrue(applied.isEmpty())
        processor.state = 2
        // Once state is 2, the value is applied straight away, so the callback gets false and
        // applied reads false.
        DispatchTask(6, ProcessorHolder(processor), false).run()
        assertEquals(listOf(false), applied)
        assertFalse(processor.applied)
    }

}
