/*
 * Calls TaskDispatcher and ResultConsumer directly with real or Robolectric-backed library objects
 * and checks the effect of each case. Both take an integer that picks the case. TaskDispatcher's
 * invoke works on its two objects and returns a result, while ResultConsumer's accept applies an
 * incoming value to the object it holds.
 */
package app.camera2

import android.hardware.camera2.CameraCharacteristics
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.util.Range
import app.camera.CameraEventDispatcher
import app.results.ResultSender
import camera.compat.MetadataHolder
import camera.core.CaptureResult
import camera.core.ZoomState
import camera.device.CameraEvent
import camera.metadata.MetadataView
import camera.tracking.Tracker
import camera.usecase.UseCaseEntry
import camera.video.CameraSessionWrapper
import camera.video.CaptureSettings
import camera.video.QualityConfig
import camera.video.VideoCaptureConfig
import camera.zoom.ZoomLevel
import media.output.MuxerHolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library-internal branches of TaskDispatcher and ResultConsumer. */
@RunWith(RobolectricTestRunner::class)
class CameraTasksTest {
    @Test
    fun taskDispatcherLibraryBranches() {
        val events = ArrayList<CameraEvent>()
        // The listener collects every event the dispatcher publishes.
        val dispatcher = CameraEventDispatcher().apply { listeners.add { events.add(it) } }
        // Case 3 records the event's state under its camera id and notifies the listeners exactly
        // once.
        TaskDispatcher(3, dispatcher, CameraEvent("1", false)).invoke()
        assertEquals(false, dispatcher.states["1"])
        assertEquals(1, events.size)

        // Case 7 returns the first match of the pattern in the text, so b2 wins over b3.
        assertEquals("b2", (TaskDispatcher(7, Regex("b\\d"), "a1 b2 b3").invoke() as MatchResult).value)

        val holder = MuxerHolder().apply { muxer = MuxerHolder.Muxer(MuxerHolder.Writer()) }
        val audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2)
        val video = MediaFormat.createVideoFormat("video/avc", 640, 480).apply { setFloat("capture-rate", 30f) }
        // Case 9 adds a track for the format and returns its index: 0 for the first and 1 for the
        // second.
        assertEquals(0, TaskDispatcher(9, holder, audio).invoke())
        assertEquals(1, TaskDispatcher(9, holder, video).invoke())
        val writer = holder.muxer!!.writer
        assertEquals(listOf(1, 0), writer.trackGroup.tracks.map { it.id })
        assertEquals(listOf(0x41, 0xF0, 0, 0), writer.metadata.single().value.map { it.toInt() and 0xFF })

        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15000, 30000), Range(30, 30), Range(24, 24)))
        shadowOf(chars).set(CameraCharacteristics.SCALER_AVAILABLE_STREAM_USE_CASES, longArrayOf(0L, 1L))
        // Case 11 picks the frame-rate range under the legacy quirk. The answer, 15..30, is not
        // itself one of the advertised ranges.
        assertEquals(Range(15, 30), TaskDispatcher(11, MetadataView(chars), androidx.camera.camera2.compat.quirk.AeFpsRangeLegacyQuirk()).invoke())
        val view = MetadataView(chars)
        // Case 10 is true when the entry's stream use case appears among those the camera lists
        // (here 0 and 1), so 1 passes and 3 fails.
        assertEquals(true, TaskDispatcher(10, MetadataHolder(view), listOf(UseCaseEntry("p", UseCaseEntry.StreamSpec(1L)))).invoke())
        assertEquals(false, TaskDispatcher(10, MetadataHolder(view), listOf(UseCaseEntry("v", UseCaseEntry.StreamSpec(3L)))).invoke())

        val replies = ArrayList<Any?>()
        // Case 12 sends the sender's value to the result's success callback.
        TaskDispatcher(12, ResultSender("done"), object : MethodChannel.Result {
            override fun success(r: Any?) { replies.add(r) }
            override fun error(c: String, m: String?, d: Any?) {}
            override fun notImplemented() {}
        }).invoke()
        assertEquals(listOf<Any?>("done"), replies)
    }

    @Test
    fun resultConsumerKinds() {
        val tracker = Tracker()
        ResultConsumer(mapOf(ZoomLevel(2, true) to tracker), 2).accept(ZoomState(5))
        val end = System.currentTimeMillis() + 2000
        // The tracker is updated on another thread, so the test polls for up to two seconds.
        while (tracker.updates == 0 && System.currentTimeMillis() < end) Thread.sleep(5)
        // For level 2 and zoom state 5, the tracker ends at -3, which is 2 minus 5.
        assertEquals(-3, tracker.steps)

        val settings = CaptureSettings()
        // Case 4 stores the URI as the settings' output URI.
        ResultConsumer(settings, 4).accept(Uri.parse("file:///x.mp4"))
        assertEquals("file:///x.mp4", settings.outputUri.toString())
        val builder = VideoCaptureConfig.Builder()
        val quality = QualityConfig("FHD", true)
        // Case 5 sets the quality as the builder's selector.
        ResultConsumer(quality, 5).accept(builder)
        assertEquals(quality, builder.build().selector)

        var called = false
        // The dispatcher runs each task inline, so the callback has run by the time accept
        // returns.
        val session = CameraSessionWrapper(CameraSessionWrapper.Dispatcher { it.run() }, Runnable { called = true })
        // Case 6, given a result saying the surface was used, runs the callback and marks the
        // session released.
        ResultConsumer(session, 6).accept(CaptureResult(CaptureResult.RESULT_SURFACE_USED_SUCCESSFULLY, null))
        assertTrue(called)
        assertTrue(session.released)
    }
}
