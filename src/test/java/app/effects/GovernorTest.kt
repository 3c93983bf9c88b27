/*
 * Drives the camera's frame-rate and heat governor through a Robolectric main looper, feeding it
 * frame counts and battery temperatures and reading back whether the light pipeline is on. Each
 * test configures a CameraController over a BeautyRenderer and render thread, posts reopenTask,
 * then alternates adding frames to frameCounter with idleFor steps. The rate the governor sees is
 * therefore the frames added per stretch of looper time. Temperature reaches it through a sticky
 * battery broadcast, which each later broadcast replaces.
 */
package app.effects

import android.content.Context
import android.content.Intent
import android.opengl.EGL14
import android.os.BatteryManager
import android.os.Looper
import app.camera2.CameraController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GovernorTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    // The render threads' vsyncs (this test's and any left running) would each push the shared
    // clock on; with no frame delay only idleFor moves it, so the governor sees the rates set here.
    @Before
    fun clockMovesOnlyWithIdleFor() = ShadowChoreographer.setFrameDelay(Duration.ZERO)

    /**
     * EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 300 is 30.0 °C and 455 is 45.5 °C.
     */
    private fun battery(tenths: Int) =
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths))

    @Test
    fun switchesToTheLightPipelineOnHeatAndBackAfterCooling() {
        val renderer = BeautyRenderer(context)
        val camera = CameraController(context, renderer, GlRenderThread(renderer, EGL14.EGL_NO_CONTEXT))
        camera.configure(720, 30, false, true)
        val state = camera.governor!!
        val looper = shadowOf(Looper.getMainLooper())
        // 32 frames a second keep the rate above target - 3.
        fun run(ms: Long) = repeat((ms / 250).toInt()) { camera.frameCounter.addAndGet(8); looper.idleFor(Duration.ofMillis(250)) }

        battery(300)
        // reopenTask is posted to the main looper, so it, and whatever it schedules, runs only
        // inside the idleFor steps below.
        camera.mainHandler.post(camera.reopenTask)
        run(3_000)
        // At 30 °C and 32 fps, three seconds give no reason to switch.
        assertFalse(state.enabled)
        battery(455)
        // 1.25 s at 45.5 °C is enough to turn the light pipeline on, with "heat" as the reason and
        // the renderer's lowEndFade running.
        run(1_250)
        assertTrue(state.enabled)
        assertEquals("heat", camera.backend)
        assertTrue(renderer.lowEndFade.active)

        battery(300)
        // Cooling alone does not switch back within 60 s; by 122 s in all it has, and the reason
        // reads "cooled".
        run(60_000)
        assertTrue(state.enabled)
        run(62_000)
        assertFalse(state.enabled)
        assertEquals("cooled", camera.backend)
        assertFalse(renderer.lowEndFade.active)
        // Recovery happens once: a second heat spell stays on the light pipeline.
        battery(455)
        run(1_250)
        battery(300)
        // 130 s of cool frames was enough the first time, so still being enabled shows the switch
        // back is not repeated.
        run(130_000)
        assertTrue(state.enabled)
    }

    @Test
    fun slowFramesThrottleAfterWarmUp() {
        val renderer = BeautyRenderer(context)
        val camera = CameraController(context, renderer, GlRenderThread(renderer, EGL14.EGL_NO_CONTEXT))
        camera.configure(720, 30, false, true)
        battery(300)
        val looper = shadowOf(Looper.getMainLooper())
        camera.mainHandler.post(camera.reopenTask)
        // 20 fps: below target - 3, but only counted after the 10 s warm-up, then for 8 s.
        repeat(60) { camera.frameCounter.addAndGet(5); looper.idleFor(Duration.ofMillis(250)) }
        // 60 steps of 250 ms are 15 s: the 10 s warm-up leaves only 5 s of slow frames, short of
        // the 8 s needed.
        assertFalse(camera.governor!!.enabled)
        repeat(40) { camera.frameCounter.addAndGet(5); looper.idleFor(Duration.ofMillis(250)) }
        // 40 more steps reach 25 s, past 10 + 8 = 18 s, so the slow rate has held long enough and
        // the reason is "slow".
        assertTrue(camera.governor!!.enabled)
        assertEquals("slow", camera.backend)
    }
}
