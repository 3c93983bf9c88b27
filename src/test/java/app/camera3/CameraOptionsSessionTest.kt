package app.camera3

import androidx.camera.core.CameraControl
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.MutableOptionsBundle
import app.camera.CapturePipelineTest
import app.camera.CaptureSink
import app.camera.ThreadGuard
import app.control.ControlBridge
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.ExecutionException

class CameraOptionsSessionTest {
    private val exposure = Config.Option.create<Int>("camera2.captureRequest.option.android.control.aeExposureCompensation", Int::class.java, null)

    private fun options(value: Int) = CaptureConfigHolder(MutableOptionsBundle.create().apply { insertOption(exposure, value) })

    private fun cause(future: java.util.concurrent.Future<*>) = runCatching { future.get() }.exceptionOrNull()?.let { (it as ExecutionException).cause }

    @Test
    fun addedOptionsReachTheSessionAndCompleteWithItsCapture() = runBlocking {
        val session = CapturePipelineTest.FakeSession(this)
        val control = ControlBridge()
        val sink = CaptureSink()
        val options = CameraOptionsSession(control, ThreadGuard(), sink)
        options.attach(session)
        val added = options.applyOptions(options(2))
        assertEquals(2, control.optionsBuilder.config.retrieveOption(exposure))
        assertEquals("apply {android.request.tag=2, ${exposure.id}=2} DEFAULT ALWAYS_OVERRIDE", session.calls.last())
        // Done only once a capture of that request (or a later one) completes.
        sink.deliver(1)
        assertFalse(added.isDone)
        sink.deliver(2)
        assertNull(added.get())
        // Later options replace earlier values of the same key.
        options.applyOptions(options(-1))
        assertEquals(-1, control.optionsBuilder.config.retrieveOption(exposure))
    }

    @Test
    fun resetAndMissingSessionFailTheOperation() = runBlocking {
        val control = ControlBridge()
        val sink = CaptureSink()
        val options = CameraOptionsSession(control, ThreadGuard(), sink)
        assertTrue(cause(options.applyOptions(options(1))) is CameraControl.OperationCanceledException)

        options.attach(CapturePipelineTest.FakeSession(this))
        val pending = options.applyOptions(options(1))
        options.reset()
        assertEquals("The camera control has became inactive.", cause(pending)!!.message)
        assertNull(control.pendingApply)
        // After reset the sink no longer hands results to the control.
        val next = options.applyOptions(options(3))
        sink.deliver(99)
        assertFalse(next.isDone)
    }
}
