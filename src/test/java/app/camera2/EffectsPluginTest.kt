/*
 * Drives the effects plugin through its method channel on a Flutter engine hosted in a Robolectric
 * activity, and checks both the replies and the session state the plugin keeps. Each call goes
 * through AppHost and comes back as a Reply: Success with a value, Error with a code, or
 * NotImplemented. setUp starts a new host for every test, and tearDown stops the camera and
 * removes all plugins, so no session, channel or executor carries over. Most tests first run
 * start, which grants the camera permission and returns the live CameraState. The last group calls
 * the companion helpers that the channel handlers rest on.
 */
package app.camera2

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import app.effects.AnalysisMode
import app.effects.BytesPayload
import app.effects.FilePayload
import app.effects.KeyValuePayload
import app.effects.LensFacing
import app.effects.TextPayload
import app.effects.TextSource
import app.webrtc.YuvCapturer
import com.gcparty.app.AppHost
import com.gcparty.app.AppHost.Reply
import io.flutter.plugin.common.MethodCall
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
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EffectsPluginTest {
    /**
     * Created anew before each test by setUp.
     */
    private lateinit var host: AppHost

    @Before
    fun setUp() {
        host = AppHost.start()
    }

    @After
    fun tearDown() {
        // Sent even when a test never started the camera; its reply is not checked.
        call("stop")
        host.activity.flutterEngine.plugins.removeAll()
    }

    private fun call(method: String, args: Any? = null) = host.call(CHANNEL, method, args)

    /**
     * Fails with the method name and reply in the message unless the reply is a success, then
     * unwraps its value.
     */
    private fun value(method: String, args: Any? = null): Any? {
        val r = call(method, args)
        assertTrue("$method: $r", r is Reply.Success)
        return (r as Reply.Success).value
    }

    /**
     * Null for any reply that is not an error, so a success also reads as null.
     */
    private fun code(method: String, args: Any? = null): String? = (call(method, args) as? Reply.Error)?.code

    /**
     * Throws when no inner plugin is set.
     */
    private fun plugin() = (host.activity.flutterEngine.plugins.get(CameraFlutterPlugin::class.java) as CameraFlutterPlugin).plugin!!

    private fun grantCamera() = shadowOf(host.activity).grantPermissions(Manifest.permission.CAMERA)

    /**
     * Permission comes first, because start without it answers E_CAMERA_PERMISSION. A successful
     * reply must carry a texture id.
     */
    private fun start(args: Map<String, Any?> = emptyMap()): CameraState {
        grantCamera()
        val reply = value("start", args) as Map<*, *>
        assertNotNull(reply["textureId"])
        return plugin().session!!
    }

    @Test
    fun attachRegistersTheChannelOnceAndDetachRemovesIt() {
        // An answer to sdkInfo shows that the handler is attached.
        assertEquals(mapOf("version" to "1.4.0", "build" to "1.0.0 (2026-09-28)"), value("sdkInfo"))
        val p = plugin()
        assertTrue(CallbackRegistry.listeners.contains(p))
        // Detaching unregisters the plugin from CallbackRegistry, shuts its executor down and
        // leaves the channel without a handler, so calls answer NotImplemented.
        host.activity.flutterEngine.plugins.removeAll()
        assertFalse(CallbackRegistry.listeners.contains(p))
        assertTrue(p.executor.isShutdown)
        assertEquals(Reply.NotImplemented, call("sdkInfo"))
    }

    @Test
    fun cameraPermissionIsCheckedAndRequested() {
        assertEquals(false, value("hasCameraPermission"))
        var answer: Reply? = null
        // Sent through the messenger with its own reply callback, so the test can carry on while
        // the answer is still owed. The buffer is rewound before it is decoded.
        host.messenger.dispatchFromDart(CHANNEL, AppHost.CODEC.encodeMethodCall(MethodCall("requestCameraPermission", null))) {
            answer = Reply.Success(AppHost.CODEC.decodeEnvelope(it!!.also { b -> b.rewind() }))
        }
        // The condition never holds, so this only runs pending work for 200 ms; the request must
        // still be unanswered afterwards.
        host.idleUntil(200) { false }
        assertNull("parked until the dialog answers", answer)
        // A second request while the dialog is open leaves the first one parked.
        assertEquals("E_IN_PROGRESS", code("requestCameraPermission"))
        // Answers the open dialog by calling the activity's result callback with the camera
        // denied, which releases the parked request with false.
        host.activity.onRequestPermissionsResult(28504, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        host.idleUntil(1000) { answer != null }
        assertEquals(Reply.Success(false), answer)

        grantCamera()
        assertEquals(true, value("hasCameraPermission"))
        // With the permission already held, a request answers true without parking.
        assertEquals(true, value("requestCameraPermission"))
    }

    @Test
    fun preloadWarmsUp() {
        assertEquals(true, value("preload"))
        // The warm-up future the plugin keeps has finished once preload has answered.
        assertTrue(plugin().pendingFuture!!.isDone)
    }

    @Test
    fun startRunsTheCameraAndStopEndsIt() {
        assertEquals("E_CAMERA_PERMISSION", code("start"))
        val st = start()
        // A second start while a session runs is refused.
        assertEquals("E_ALREADY_STARTED", code("start"))
        // The camera delivers preview size and analysis frames (their lens geometry) to the session;
        // the tracker reports that its model pack is not installed.
        host.idleUntil(5000) { st.renderer.width > 0 && st.renderer.inputGeometry != null }
        assertEquals(1280 to 960, st.renderer.width to st.renderer.height)
        assertEquals(270, st.renderer.inputGeometry!!.rotationDegrees)
        // The first message the plugin pushes on the channel is a pair of method name and
        // argument.
        val status = host.sent.first { it.first == CHANNEL }.second as Pair<*, *>
        assertEquals("onTrackerStatus", status.first)
        assertTrue((status.second as String).startsWith("not_installed"))
        assertEquals(LensFacing.FRONT, st.owner.lensFacing)
        // Rendered frames carry the watermark layer: no licence is valid here.
        host.idleUntil(5000) { st.renderer.watermark != null }
        assertNotNull(st.renderer.watermark)
        // It is placed as a screen sprite over the stream output, lower right.
        host.idleUntil(5000) { st.renderer.watermarkOverlay.spriteVisible[0] }
        // The overlay must have uploaded a texture for sprite 0, not only marked it visible.
        assertTrue(st.renderer.watermarkShown && st.renderer.watermarkOverlay.textures[0] != 0)
        assertEquals(0.64f, (st.renderer.watermarkOverlay.spritePositions[0] + st.renderer.watermarkOverlay.spritePositions[4]) / 2, 1e-4f)
        assertEquals(true, value("stop"))
        // stop drops the session, so session calls made afterwards answer E_NOT_STARTED.
        assertNull(plugin().session)
        assertEquals("E_NOT_STARTED", code("setStreaming", mapOf("on" to true)))
    }

    @Test
    fun startTakesEachArgument() {
        // Each start argument lands on one field of the session, its owner or its renderer, as the
        // assertions below pair them.
        val st = start(
            mapOf(
                "lens" to "back", "fps" to 15, "resolution" to 720, "autoResolution" to true, "lowEndFilter" to "on",
                "mirrorStream" to true, "streamResolution" to 480, "streaming" to false, "faceExposure" to false,
                "performanceMode" to "saver",
            ),
        )
        val r = st.renderer
        assertEquals(LensFacing.BACK, st.owner.lensFacing)
        assertEquals(15, st.owner.targetFps)
        assertEquals(720, r.processingResolution)
        assertTrue(r.autoResolution)
        assertEquals("gpu", st.owner.backend)
        assertTrue(r.mirrorStream)
        assertEquals(480, r.streamResolution)
        // streaming false leaves the session disabled.
        assertFalse(st.enabled)
        assertFalse(st.owner.faceExposure)
        assertEquals(AnalysisMode.SAVER, r.performanceMode)
    }

    @Test
    fun lowEndFilterOnAtStartKeeps480() {
        // With no resolution given, turning the low-end filter on at start keeps processing
        // resolution at 480.
        val r = start(mapOf("lowEndFilter" to "on")).renderer
        assertTrue(r.lowEndFilter)
        assertEquals(480, r.processingResolution)
    }

    @Test
    fun bypassSkipsTheLookPasses() {
        val r = start().renderer
        // A look name answers with a string.
        assertTrue(value("setBuiltinLook", mapOf("name" to "film")) is String)
        // film's post-fx pass runs each frame (its timer counts it).
        host.idleUntil(5000) { r.frameIndex > 0 }
        assertTrue(r.frameIndex > 0)
        // Waits until n more frames than now have been rendered.
        fun frames(n: Int) = (r.framesRendered + n).let { end -> host.idleUntil(5000) { r.framesRendered >= end } }
        assertEquals(true, value("setEnabled", mapOf("enabled" to false)))
        // Two frames let the bypass take effect before the pass count is read.
        frames(2)
        val passes = r.frameIndex
        frames(5)
        // Five more frames render while frameIndex stays still, so bypass skips the look passes
        // but not rendering.
        assertEquals(passes, r.frameIndex)
        assertEquals(true, value("setEnabled", mapOf("enabled" to true)))
        // Turning effects back on makes the passes count again.
        host.idleUntil(5000) { r.frameIndex != passes }
        assertTrue(r.frameIndex != passes)
    }

    @Test
    fun autoResolutionMovesUpOnceTimingIsMeasured() {
        val r = start(mapOf("autoResolution" to true, "lowEndFilter" to "off")).renderer
        // With auto resolution on and the filter off, processing starts at 540.
        assertEquals(540, r.processingResolution)
        // The 1-s report is run here after each rendered frame, with the camera's 30 analysis frames a second
        // (the host's clock runs too fast to measure a rate); the stage timers are measured by the frame path.
        r.stats.started = false
        var seen = r.framesRendered
        host.idleUntil(10_000) {
            if (r.framesRendered > seen) {
                seen = r.framesRendered
                // Each report sees 30 analysis frames submitted in the last second before it runs.
                r.stats.framesSubmitted.set(30)
                r.stats.taskRunner.run()
            }
            // The loop ends when the second tier is loaded, or after ten seconds.
            r.loadedTier == 2
        }
        assertTrue(r.stats.headroom > 0.0 && r.stableTiming)
        assertEquals(2, r.loadedTier)
        // Reaching tier 2 raises processing resolution from 540 to 720.
        assertEquals(720, r.processingResolution)
    }

    @Test
    fun cameraReportsCaptureResults() {
        val st = start()
        // Several frames make sure the capture results checked below have been read.
        host.idleUntil(5000) { st.owner.frameCounter.get() > 2 }
        assertTrue(st.owner.frameCounter.get() > 2)
        // The stand-in's auto-exposure over its lit scene: 10 ms at ISO 200, frames 1/30 s apart.
        assertEquals(200, st.renderer.lightSensitivity)
        assertEquals(10_000_000L, st.renderer.exposureTimeNanos)
        assertEquals(33_333_333L, st.renderer.lastFpsNanos)
        assertFalse(st.renderer.lowLightActive)
    }

    @Test
    fun switchCameraAnswersWhenTheOtherLensRuns() {
        start()
        val reply = value("switchCamera") as Map<*, *>
        // A start with no arguments runs the front lens, so switching reports back.
        assertEquals("back", reply["lens"])
        // ready depends on how many frames arrived within the 4 s window of the host's clock.
        assertTrue(reply["ready"] is Boolean && reply["ms"] is Number)
        assertEquals(LensFacing.BACK, plugin().session!!.owner.lensFacing)
    }

    @Test
    fun tuningCallsReachTheSession() {
        val st = start()
        // Each setter answers true and changes the matching field right away.
        assertEquals(true, value("setFaceExposure", mapOf("on" to false)))
        assertFalse(st.owner.faceExposure)
        assertEquals(true, value("setStreaming", mapOf("on" to false)))
        assertFalse(st.enabled)
        assertEquals(true, value("setMirrorStream", mapOf("mirror" to true)))
        assertTrue(st.renderer.mirrorStream)
        assertEquals(true, value("setAutoResolution", mapOf("enabled" to true)))
        assertTrue(st.renderer.autoResolution)
        assertEquals(true, value("setResolution", mapOf("resolution" to 480)))
        assertEquals(480, st.renderer.processingResolution)
        assertEquals(true, value("setPerformanceMode", mapOf("mode" to "auto")))
        assertEquals(AnalysisMode.AUTO, st.renderer.performanceMode)
        assertEquals(true, value("setEnabled", mapOf("enabled" to false)))
        // setEnabled false puts the renderer in bypass.
        assertTrue(st.renderer.bypass)
    }

    @Test
    fun statsAndFaceInView() {
        // Before start there are no stats, and faceInView answers -1.0.
        assertNull(value("stats"))
        assertEquals(-1.0, value("faceInView"))
        start()
        val stats = value("stats") as Map<*, *>
        assertEquals("front", stats["lens"])
        assertEquals("quality", stats["performanceMode"])
        // No frames have been sent to a stream right after start.
        assertEquals(0, stats["framesSent"])
        // With a session running, faceInView takes a window in seconds and answers a Double.
        assertTrue(value("faceInView", mapOf("windowSeconds" to 5)) is Double)
    }

    @Test
    fun looksAreListedLoadedAndLayered() {
        // Before start the look list is empty and setting a look is refused.
        assertEquals(emptyList<String>(), value("builtinLooks"))
        assertEquals("E_NOT_STARTED", code("setBuiltinLook", mapOf("name" to "warm")))
        val st = start()
        assertEquals(listOf("natural", "warm", "film", "comic"), value("builtinLooks"))
        // The default look goes on by itself once the session runs.
        host.idleUntil(5000) { st.baseLook != null }
        assertNotNull(st.baseLook)
        assertTrue(value("setBuiltinLook", mapOf("name" to "warm")) is String)
        // Unknown names, unknown source types and missing files each give their own error code.
        assertEquals("E_UNKNOWN_PRESET", code("setBuiltinLook", mapOf("name" to "no-such-look")))
        assertTrue(value("applyLook", mapOf("source" to mapOf("type" to "builtin", "name" to "film"))) is String)
        assertEquals("E_ARGS", code("applyLook", mapOf("source" to mapOf("type" to "bogus"))))
        assertEquals("E_NOT_FOUND", code("applyLook", mapOf("source" to mapOf("type" to "file", "path" to "/no/such.gfx"))))
        val base = st.baseLook
        // setOverlay answers a list and holds the overlay look; a null source removes it.
        assertTrue(value("setOverlay", mapOf("source" to mapOf("type" to "builtin", "name" to "comic"))) is List<*>)
        assertNotNull(st.overlay)
        assertTrue(value("setOverlay", mapOf("source" to null)) is List<*>)
        assertNull(st.overlay)
        assertTrue("clearing the overlay keeps the base look", st.baseLook === base)

        // The warm look's bytes, read from the app's assets, serve as a valid look file.
        val gfx = host.activity.assets.open("presets/warm.gfx").use { it.readBytes() }
        assertTrue(value("setLookBytes", mapOf("bytes" to gfx)) is String)
        // Thirty zero bytes are rejected with some error code.
        assertNotNull(code("setLookBytes", mapOf("bytes" to ByteArray(30))))
        val file = File(host.activity.cacheDir, "look.gfx").apply { writeBytes(gfx) }
        assertTrue(value("setLookFile", mapOf("path" to file.path)) is String)
        assertEquals("E_NOT_FOUND", code("setLookFile", mapOf("path" to "/no/such.gfx")))
        val info = value("lookInfo", mapOf("source" to mapOf("type" to "bytes", "bytes" to gfx))) as Map<*, *>
        // lookInfo reports the size of the bytes it was given.
        assertEquals(gfx.size.toLong(), (info["fileSize"] as Number).toLong())
        assertEquals("E_NOT_FOUND", code("lookInfo", mapOf("source" to mapOf("type" to "file", "path" to "/no/such.gfx"))))
    }

    @Test
    fun adjustmentsAreClampedAndReported() {
        val ranges = value("paramRanges") as Map<*, *>
        val tone = ranges["tone"] as Map<*, *>
        // Takes the tone group's smoothness entry, whose value is a list with the upper bound at
        // index 1.
        val (key, range) = tone.entries.first { it.key == "smoothness" }.let { it.key as String to it.value as List<*> }
        val st = start()
        // Before the default look is on the answer is the no-look note; either way the value is kept.
        assertTrue(value("setAdjustments", mapOf("tone" to mapOf(key to 0.5))) in listOf(listOf(NO_LOOK), emptyList<String>()))
        assertEquals(0.5f, st.toneValues[key])
        host.idleUntil(5000) { st.baseLook != null }
        // 99.0 is far above the range and bogus is not a tone parameter, yet only the unknown name
        // is warned about.
        val warnings = value("setAdjustments", mapOf("tone" to mapOf(key to 99.0, "bogus" to 1.0)))
        assertEquals(listOf("unknown tone parameter 'bogus'"), warnings)
        val current = (value("currentValues") as Map<*, *>)["tone"] as Map<*, *>
        // The stored value was clamped to the upper bound, range[1].
        assertEquals((range[1] as Number).toDouble(), (current[key] as Number).toDouble(), 1e-6)
        assertTrue(value("baseValues") is Map<*, *>)
        // A null value for an unknown name produces no warning.
        assertEquals(emptyList<String>(), value("setAdjustments", mapOf("tone" to mapOf("bogus" to null))))

        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A 4×4 PNG passed as bytes becomes the LUT bitmap, with no name because none was given.
        assertTrue(value("setLut", mapOf("bytes" to png.toByteArray())) is List<*>)
        assertNotNull(st.lutBitmap)
        assertNull(st.lutName)
        // A LUT requested by an unknown name is not found.
        assertEquals("E_NOT_FOUND", code("setLut", mapOf("name" to "no-such-lut")))
        assertTrue(value("clearAdjustments") is List<*>)
        // clearAdjustments empties the tone values and drops the LUT.
        assertTrue(st.toneValues.isEmpty())
        assertNull(st.lutBitmap)
    }

    @Test
    fun lookCache() {
        // Clearing the cache leaves it at size 0, and prefetching no URLs answers an empty map.
        assertEquals(true, value("clearLookCache"))
        assertEquals(0L, (value("lookCacheSize") as Number).toLong())
        assertEquals(emptyMap<String, Any?>(), value("prefetchLooks", mapOf("urls" to emptyList<String>())))
    }

    @Test
    fun packCallsAnswerAndPushState() {
        assertEquals(mapOf("state" to "notInstalled"), value("packAvailability"))
        // The manifest URL is plain http. configure accepts it, and the failure only comes when
        // the download runs.
        assertEquals(true, value("packConfigure", mapOf("manifestUrl" to "http://127.0.0.1:1/manifest.json", "allowDirectNativeDownload" to null)))
        assertEquals(true, value("packDownload"))
        host.idleUntil(5000) { host.sent.any { it.first == CHANNEL } }
        val pushed = host.sent.first { it.first == CHANNEL }.second as Pair<*, *>
        assertEquals("onPackState", pushed.first)
        // The failure is pushed as an onPackState call carrying state, code and message.
        assertEquals(mapOf("state" to "failed", "code" to "E_INSECURE_URL", "message" to "pack URLs must use https"), pushed.second)
        assertEquals(true, value("packCancel"))
        assertEquals(true, value("packRemove"))
    }

    @Test
    fun licenceIsStoredButNeverValid() {
        // A null token resets the licence to UNLICENSED; any non-null token is stored but reported
        // INVALID.
        assertEquals("UNLICENSED", value("setLicense", mapOf("token" to null)))
        assertEquals("UNLICENSED", value("licenseStatus"))
        assertEquals("INVALID", value("setLicense", mapOf("token" to "any-token")))
        assertEquals("INVALID", value("licenseStatus"))
        assertEquals("UNLICENSED", value("setLicense", mapOf("token" to null)))
    }

    @Test
    fun debugReceiverTunesTheSession() {
        val st = start()
        val ctx = host.activity.applicationContext
        // The action is the package name plus DEBUG_ACTION, and the intent is limited to this
        // package. The extras set processing resolution, turn face exposure off and store a
        // licence token.
        ctx.sendBroadcast(
            Intent(ctx.packageName + StartTask.DEBUG_ACTION).setPackage(ctx.packageName)
                .putExtra("procRes", 720).putExtra("faceExposure", "off").putExtra("license", "t"),
        )
        // The broadcast is handled asynchronously, so the test waits for the resolution to change.
        host.idleUntil(2000) { st.renderer.processingResolution == 720 }
        assertEquals(720, st.renderer.processingResolution)
        assertFalse(st.owner.faceExposure)
        assertEquals("INVALID", value("licenseStatus"))
    }

    // --- rules the jobs rest on ---

    @Test
    fun attachStreamSinksPicksOnePathOrNone() {
        val st = start()
        // Builds a capturer on a WebRTC video source, given the current EGL context.
        val capturer = YuvCapturer(org.webrtc.VideoSource(false).capturerObserver, android.opengl.EGL14.eglGetCurrentContext(), true)
        st.capturer = capturer
        // With streaming on and a capturer present, the texture path is attached and the YUV path
        // is not.
        EffectsPlugin.attachStreamSinks(st)
        assertNotNull(st.renderer.texturePathForwarder)
        assertNull(st.renderer.yuvPathForwarder)
        st.enabled = false
        // With streaming off, neither forwarder stays attached.
        EffectsPlugin.attachStreamSinks(st)
        assertNull(st.renderer.texturePathForwarder)
        assertNull(st.renderer.yuvPathForwarder)
        // Stops the capturer so it does not outlive the test.
        capturer.stop()
    }

    @Test
    fun parsePerformanceModeDefaultsToQuality() {
        assertEquals(AnalysisMode.AUTO, EffectsPlugin.parsePerformanceMode("auto"))
        assertEquals(AnalysisMode.SAVER, EffectsPlugin.parsePerformanceMode("saver"))
        // A missing or unknown name falls back to QUALITY.
        assertEquals(AnalysisMode.QUALITY, EffectsPlugin.parsePerformanceMode(null))
        assertEquals(AnalysisMode.QUALITY, EffectsPlugin.parsePerformanceMode("fast"))
    }

    @Test
    fun parseLookSourceTypes() {
        // Wraps the source map in an applyLook call, the shape the parser reads.
        fun parse(source: Map<String, Any?>?) = EffectsPlugin.parseLookSource(MethodCall("applyLook", mapOf("source" to source)))
        assertTrue(parse(mapOf("type" to "builtin", "name" to "warm")) is TextPayload)
        // Asset paths get the flutter_assets/ prefix.
        assertEquals("flutter_assets/looks/a.gfx", (parse(mapOf("type" to "asset", "path" to "looks/a.gfx")) as TextSource).text)
        assertEquals(File("/x.gfx"), (parse(mapOf("type" to "file", "path" to "/x.gfx")) as FilePayload).file)
        assertTrue(parse(mapOf("type" to "bytes", "bytes" to ByteArray(1))) is BytesPayload)
        assertTrue(parse(mapOf("type" to "url", "url" to "https://h/x.gfx")) is KeyValuePayload)
        // An unknown type or a missing source throws a CodedException with code E_ARGS.
        assertEquals("E_ARGS", runCatching { parse(mapOf("type" to "ftp")) }.exceptionOrNull()?.let { (it as CodedException).code })
        assertEquals("E_ARGS", runCatching { parse(null) }.exceptionOrNull()?.let { (it as CodedException).code })
    }

    companion object {
        /**
         * Channel name through which the host routes every call and push.
         */
        const val CHANNEL = "gravix_effects"
        /**
         * Exact warning that setAdjustments gives while no look is applied.
         */
        const val NO_LOOK = "no look applied yet \u2014 call setBuiltinLook / applyLook first"
    }
}
