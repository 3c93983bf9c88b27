/*
 * Checks when SessionController disables low-light boost. Each vararg becomes a use case: an
 * Output carrying that frame-rate range in its session config or, for null, a plain use case with
 * none. The Deferred from onUseCasesChanged must agree with the controller's flag. As the cases
 * show, the boost is disabled when the upper bound of the chosen range exceeds 30, so 30..60 gives
 * true and 15..30 gives false.
 */
package app.camera

import android.util.Range
import androidx.camera.core.UseCase
import androidx.camera.core.impl.CaptureConfig
import androidx.camera.core.impl.SessionConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class LowLightBoostTest {
    private class Output(fps: Range<Int>) : UseCase() {
        init { updateSessionConfig(SessionConfig(CaptureConfig(fps))) }
    }

    private fun check(vararg fps: Range<Int>?): Boolean = runBlocking {
        val controller = SessionController(this)
        val result = controller.onUseCasesChanged(fps.map { if (it == null) object : UseCase() {} else Output(it) }).await()
        assertEquals(result, controller.lowLightBoostDisabled)
        result as Boolean
    }

    @Test
    fun boostIsDisabledAboveThirtyFps() {
        assertEquals(true, check(Range(30, 60)))
        assertEquals(false, check(Range(15, 30)))
        // No use case, or none with a range, leaves the range unspecified (0..0).
        assertEquals(false, check())
        assertEquals(false, check(null))
        // The first specified range wins.
        assertEquals(true, check(null, Range(60, 60), Range(15, 30)))
        assertEquals(false, check(Range(15, 30), Range(60, 60)))
    }
}
