/*
 * Runs TaskRunnable with one kind and one target at a time, then checks the effect on that target:
 * readback slots handed to a WebRTC capturer, player and session callbacks, a stepped value and
 * encoder input. Each test calls run() directly on the test thread. Effects that land on another
 * thread, such as the capturer's frame delivery, are waited for explicitly. The main looper is the
 * player event queue's thread, so a run off that thread fails its looper check.
 */
package app.effects

import android.os.Handler
import android.os.Looper
import android.os.Process
import app.audio.SessionWrapper
import app.base.ValueBox
import app.bridge.CaptureSessionHolder
import app.core.CaptureRequestState
import app.core.OpenTimeout
import app.core.SessionController
import app.output.EncoderOutput
import app.output.EncoderState
import app.output.OutputWorker
import app.player.EventQueue
import app.player.EventReporter
import app.player.ListenerEvent
import app.player.PlayerCore
import app.player.PlayerHandle
import app.player.PlayerOwner
import app.player.PlayerSession
import app.player.RendererHolder
import app.player.SessionHolder
import app.player.util.HandlerWrapper
import app.state.StateHolder
import app.tuning.SteppedValue
import com.example.flutter_pag_plugin.FlutterPagPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class TaskRunnableKindsTest {
    @Test
    fun readbackCopiesIntoAFreeSlotAndDeliversOrDrops() {
        val pr = PixelReadback { null }
        // Four 8-byte output slots, each with all three planes sharing the slot's own buffer.
        pr.outputSlots = Array(4) { BufferSlot(pr, it, 8).apply { yPlane = buffer; uPlane = buffer; vPlane = buffer } }
        val capturer = app.webrtc.YuvCapturer(object : org.webrtc.CapturerObserver {
            override fun onCapturerStarted(success: Boolean) {}
            override fun onCapturerStopped() {}
            override fun onFrameCaptured(frame: org.webrtc.VideoFrame) {}
        }, android.opengl.EGLContext::class.java.getDeclaredConstructor(java.lang.Long.TYPE).apply { isAccessible = true }.newInstance(0L), false)
        pr.callback = app.camera2.FrameForwarder(capturer)
        // Slot 1 holds the bytes 0 to 7, timestamp 1234 and state 2, so its delivery task has a
        // frame to copy.
        pr.mappedBuffers[1] = java.nio.ByteBuffer.allocateDirect(8).put(ByteArray(8) { it.toByte() })
        pr.slotTimes[1] = 1234L
        pr.slotStates.set(1, 2)
        pr.deliverTasks[1].run()
        // The frame lands in output slot 0, the first free one. Byte 7 reads 7, the timestamp
        // carries over, slot 1 moves to state 3 and the capturer's epoch becomes 1.
        val out = pr.outputSlots!![0]
        assertEquals(7, out.buffer.get(7).toInt())
        assertEquals(1234L, out.timestamp)
        assertEquals(3, pr.slotStates.get(1))
        assertEquals(1, capturer.epoch)
        // The capturer's thread hands the frame to WebRTC, whose release gives the slot back.
        val end = System.currentTimeMillis() + 5000
        // Polls for up to 5 s, because the capturer counts the frame on its own thread.
        while (capturer.getCapturedFrames() == 0 && System.currentTimeMillis() < end) Thread.sleep(5)
        assertEquals(0, pr.slotHeld.get(0))
        // With every slot held the frame is dropped and counted.
        for (i in 0..3) pr.slotHeld.set(i, 1)
        pr.deliverTasks[1].run()
        // After the drop, readTimeNanos is 1 and the epoch stays at 1, so no frame reached the
        // capturer.
        assertEquals(1L, pr.readTimeNanos)
        assertEquals(1, capturer.epoch)
        capturer.stop()
    }

    @Test
    fun playerCallbacksReachTheirTargets() {
        val seen = ArrayList<Any>()
        TaskRunnable(3, 1, CaptureSessionHolder { seen += "capture $it" }).run()
        // The runnable sees thread priority 10 while it runs.
        TaskRunnable(Runnable { seen += "prio ${Process.getThreadPriority(Process.myTid())}" }, 10).run()
        val holder = StateHolder().apply { target = ValueBox(app.ui.PositionListener { seen += "pos $it" }) }
        TaskRunnable(42, 5, holder).run()
        val pag = FlutterPagPlugin()
        TaskRunnable(7, 6, pag).run()
        assertEquals(listOf("capture 3", "prio 10", "pos 42"), seen)
        // Kind 6 adds 7 to the plugin's released list.
        assertEquals(listOf(7), pag.released)
        // A holder without a listener is skipped.
        TaskRunnable(1, 5, StateHolder().apply { target = ValueBox(null) }).run()
    }

    @Test
    fun rendererReadyAndQueuedListenerEvents() {
        val reporter = EventReporter()
        val events = ArrayList<Pair<Int, Any>>()
        reporter.listeners += { _, id, e -> events += id to e }
        // A ready player core with one renderer reports exactly one event, id 1033, carrying a
        // ListenerEvent with code 20.
        TaskRunnable(PlayerCore(arrayOf(RendererHolder(app.player.TrackRenderer { 2 })), reporter), 0, true).run()
        assertEquals(1033, events.single().first)
        assertEquals(20, (events.single().second as ListenerEvent).code)

        val queue = EventQueue(HandlerWrapper(Handler(Looper.getMainLooper())))
        val delivered = ArrayList<Pair<Int, Int>>()
        queue.listeners += { index, kind -> delivered += index to kind }
        val wrapper = SessionWrapper(SessionHolder(PlayerSession(reporter)), PlayerOwner(PlayerHandle(queue)))
        // Kind 3 with value 5 delivers index 5 with kind 2 to the queue's listeners, queues one
        // message and keeps 5 as lastFlag.
        TaskRunnable(5, 3, wrapper).run()
        assertEquals(listOf(5 to 2), delivered)
        assertEquals(1, queue.queuedCount)
        assertEquals(5, queue.lastFlag)
        // Off the queue's thread the looper check fails.
        val failure = CompletableFuture<Throwable?>()
        // Runs on a fresh thread and captures any failure in a future, so the assertion can happen
        // back on the test thread.
        Thread { failure.complete(runCatching { TaskRunnable(5, 3, wrapper).run() }.exceptionOrNull()) }.start()
        assertTrue(failure.get() is IllegalStateException)
    }

    @Test
    fun sessionStateChanges() {
        val timer = CompletableFuture<Unit>()
        val c = SessionController().apply { timeout = OpenTimeout(timer) }
        // Kind 7 with state 3, on a controller still waiting to open, cancels its timer, releases
        // it without error and clears the timeout.
        TaskRunnable(3, 7, c).run()
        assertTrue(timer.isCancelled && c.released && !c.releasedWithError)
        assertEquals(null, c.timeout)

        val request = CaptureRequestState()
        val open = SessionController().apply { session = Any(); this.request = request }
        // The same state on an open session asks it to close and sets request code 4.
        TaskRunnable(3, 7, open).run()
        assertTrue(open.closeRequested)
        assertEquals(4, request.code)
        // Repeating the current state does nothing.
        request.code = 0
        TaskRunnable(3, 7, open).run()
        assertEquals(0, request.code)

        val output = Any()
        val streaming = SessionController().apply { pendingFuture = CompletableFuture<Unit>(); this.output = output }
        // State 2 with a pending future records the output in the controller class's shared set.
        TaskRunnable(2, 7, streaming).run()
        assertTrue(SessionController.notifiedOutputs.contains(output))
    }

    @Test
    fun steppedValueSnapsDown() {
        val v = SteppedValue(0, 10)
        // 37 snaps to 30 and -37 to -30, so the step of 10 rounds toward zero; rounding down would
        // give -40.
        TaskRunnable(37, 8, v).run()
        assertEquals(30, v.value)
        TaskRunnable(-37, 8, v).run()
        assertEquals(-30, v.value)
    }

    @Test
    fun encoderInputIsQueuedOnlyInActiveStates() {
        val queued = ArrayList<Int>()
        val out = EncoderOutput(EncoderState.STARTED) { queued += it }
        val worker = OutputWorker(out)
        // Input 4 is queued while STARTED, 5 is dropped once RELEASED, and 6 is dropped while
        // PAUSED with the worker stopped.
        TaskRunnable(4, 9, worker).run()
        out.state = EncoderState.RELEASED
        TaskRunnable(5, 9, worker).run()
        out.state = EncoderState.PAUSED
        worker.stopped = true
        TaskRunnable(6, 9, worker).run()
        assertEquals(listOf(4), queued)
        worker.stopped = false
        out.state = null
        try {
            // A null state makes the run throw, and 7 never reaches pending.
            TaskRunnable(7, 9, worker).run()
            throw AssertionError("unknown state must throw")
        } catch (e: IllegalStateException) {
            assertEquals("Unknown state: null", e.message)
        }
        assertFalse(out.pending.contains(7))
    }
}
