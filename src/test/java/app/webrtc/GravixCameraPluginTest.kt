/*
 * Robolectric tests for the effects WebRTC channel, driven through an AppHost. They attach a
 * running effects session to a local WebRTC stream as a video track and check texture versus YUV
 * frame paths, detach, and the error codes. They also test YuvCapturer on its own. Each test
 * starts a fresh host, and a session needs camera permission granted before "start". attach needs
 * a started session and a stream id from createLocalMediaStream.
 */
package app.webrtc

import android.Manifest
import android.opengl.EGL14
import app.camera2.CameraFlutterPlugin
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.gcparty.app.AppHost
import com.gcparty.app.AppHost.Reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.VideoSource

@RunWith(RobolectricTestRunner::class)
class GravixCameraPluginTest {
    private lateinit var host: AppHost

    @Before
    fun setUp() {
        host = AppHost.start()
    }

    @After
    fun tearDown() {
        // Stop is sent even when the test never started a session, and its reply is ignored.
        host.call("gravix_effects", "stop")
        host.activity.flutterEngine.plugins.removeAll()
    }

    private fun call(method: String, args: Any? = null) = host.call(CHANNEL, method, args)

    /**
     * Gives the error code of an Error reply, or null for any other reply.
     */
    private fun code(method: String, args: Any? = null) = (call(method, args) as? Reply.Error)?.code

    /**
     * Asks FlutterWebRTC for a local stream and returns its id. The casts throw if the reply is
     * not a map inside a Success.
     */
    private fun newStream(): String =
        ((host.call("FlutterWebRTC.Method", "createLocalMediaStream") as Reply.Success).value as Map<*, *>)["streamId"] as String

    private fun startSession() {
        shadowOf(host.activity).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(host.call("gravix_effects", "start") is Reply.Success)
    }

    /**
     * Reaches the session through the registered CameraFlutterPlugin. Each !! throws if no session
     * has been started.
     */
    private fun session() =
        (host.activity.flutterEngine.plugins.get(CameraFlutterPlugin::class.java) as CameraFlutterPlugin).plugin!!.session!!

    @Test
    fun attachStreamsTheSessionIntoTheTrackAndDetachStops() {
        startSession()
        val streamId = newStream()
        // textureFrames true selects the texture path, which the forwarder checks below confirm.
        val reply = (call("attach", mapOf("streamId" to streamId, "textureFrames" to true)) as Reply.Success).value as Map<*, *>
        val trackId = reply["trackId"] as String
        assertTrue(trackId.startsWith("gravix-"))
        val stream = FlutterWebRTCPlugin.sharedSingleton.getStreamForId(streamId, "")!!
        val source = stream.videoTracks.single().source
        assertEquals(trackId, stream.videoTracks.single().id())
        assertTrue(source.isCapturing)
        // Rendered session frames reach the track's source.
        host.idleUntil(5000) { source.frameCount > 0 }
        assertTrue(source.frameCount > 0)
        // Exactly one forwarder is set on the renderer, the one for the chosen path.
        val st = session()
        assertNotNull(st.renderer.texturePathForwarder)
        assertNull(st.renderer.yuvPathForwarder)

        // Detach clears the capturer and the forwarder and stops capture on the same source read
        // before the call.
        assertEquals(Reply.Success(true), call("detach"))
        assertNull(st.capturer)
        assertNull(st.renderer.texturePathForwarder)
        assertFalse(source.isCapturing)
    }

    @Test
    fun cpuFramesChooseTheYuvPath() {
        startSession()
        // textureFrames false selects the YUV forwarder instead.
        assertTrue(call("attach", mapOf("streamId" to newStream(), "textureFrames" to false)) is Reply.Success)
        assertNull(session().renderer.texturePathForwarder)
        assertNotNull(session().renderer.yuvPathForwarder)
        // GL reads never complete here, so the readback's buffers fill and frames are dropped; stats reports them.
        fun dropped() = (((host.call("gravix_effects", "stats") as Reply.Success).value as Map<*, *>)["cpuFramesDropped"] as Number).toLong()
        host.idleUntil(5000) { dropped() > 0 }
        assertTrue(dropped() > 0)
    }

    @Test
    fun attachErrors() {
        assertEquals("E_NOT_STARTED", code("attach", mapOf("streamId" to "x")))
        startSession()
        assertEquals("E_ARGS", code("attach", emptyMap<String, Any>()))
        assertEquals("E_WEBRTC", code("attach", mapOf("streamId" to "no-such-stream")))
    }

    @Test
    fun capturerDeliversFramesUntilStopped() {
        val source = VideoSource(false)
        val capturer = YuvCapturer(source.capturerObserver, EGL14.eglGetCurrentContext(), true)
        // Texture 7 at 640x360 reaches the source as a "texture" buffer with those sizes.
        capturer.onTextureFrame(7, 640, 360, 5_000_000L, 0L)
        host.idleUntil(2000) { source.frameCount == 1 }
        assertEquals(1, source.frameCount)
        assertEquals(640 to 360, source.lastWidth to source.lastHeight)
        assertEquals("texture", source.lastBufferType)
        assertEquals(1, capturer.getCapturedFrames())
        capturer.stop()
        capturer.onTextureFrame(7, 640, 360, 6_000_000L, 0L)
        // Leaves time for any late delivery, so a frame count still at 1 shows the frame after
        // stop was dropped.
        Thread.sleep(100)
        assertEquals(1, source.frameCount)
        assertTrue(capturer.yuvConverter.isReleased)
        assertEquals(mapOf("fenceTimeouts" to 0), capturer.getFenceTimeouts())
    }

    companion object {
        const val CHANNEL = "gravix_effects_webrtc"
    }
}
