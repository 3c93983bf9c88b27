/*
 * Drives GravixClientPlugin through its audio channel under Robolectric. getUserMedia and
 * streamDispose go through flutter_webrtc's own channel. Results are checked in replies, in
 * payloads sent on the events channel, and in private fields read by reflection from
 * flutter_webrtc's audio device module and from the plugin's switcher. Capture actions run on the
 * plugin's worker, so tests call drain before asserting on their effects. Event checks need a
 * listen call on the events channel first. The noise processor is shared by the whole process, so
 * frame counts carry over from earlier tests.
 */
package com.weldelix.gravix_cloud.rtc

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiofx.AudioEffect
import android.os.Build
import android.os.Looper
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.gcparty.app.AppHost
import com.gcparty.app.AppHost.Reply
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowAudioRecord
import org.webrtc.audio.JavaAudioDeviceModule

@RunWith(RobolectricTestRunner::class)
class GravixClientPluginTest {
    private lateinit var host: AppHost

    @Before
    fun start() {
        host = AppHost.start()
    }

    /**
     * Any error reply fails the test here with a ClassCastException.
     */
    private fun call(method: String, args: Map<String, Any?>? = null): Any? {
        val r = host.call(CH, method, args)
        return (r as Reply.Success).value
    }

    @Suppress("UNCHECKED_CAST")
    private fun map(method: String, args: Map<String, Any?>? = null) = call(method, args) as Map<String, Any?>

    /**
     * Looks up the flutter_webrtc plugin instance registered on the activity's Flutter engine.
     */
    private fun webrtc() = host.activity.flutterEngine.plugins.get(FlutterWebRTCPlugin::class.java) as FlutterWebRTCPlugin

    /** Pushes 10 ms 48 kHz float frames through flutter_webrtc's capture chain. */
    private fun frames(count: Int, amplitude: Float): ByteBuffer {
        // 480 floats make one 10 ms frame at 48 kHz mono.
        val buf = ByteBuffer.allocateDirect(480 * 4).order(ByteOrder.nativeOrder())
        repeat(count) {
            // A sine with a phase step of 0.13 rad per sample, scaled by amplitude, is rewritten
            // before every push. The same buffer is returned after the last one.
            for (i in 0 until 480) buf.putFloat(i * 4, amplitude * kotlin.math.sin(i * 0.13f))
            webrtc().audioProcessingController.capturePostProcessing.process(1, 480, buf)
        }
        return buf
    }

    @Suppress("UNCHECKED_CAST")
    private fun events(): List<Map<String, Any?>> =
        host.sent.filter { it.first == EVENTS }.mapNotNull { it.second as? Map<String, Any?> }

    @Test
    fun noiseConfigureProcessAndStats() {
        assertEquals("off", map("nsConfigure", mapOf("mode" to "off"))["engine"])
        val on = map("nsConfigure", mapOf("mode" to "auto", "engine" to "rnnoise"))
        assertEquals(true, on["ok"]); assertEquals(true, on["installed"]); assertEquals("rnnoise", on["engine"])
        // 20 frames go through flutter_webrtc's post-processing hook, the path the installed
        // processor sits on.
        frames(20, 1000f)
        val stats = map("nsStats")
        // Uses at least rather than exact equality because the shared processor keeps frames from
        // earlier tests.
        assertTrue((stats["frames"] as Int) >= 20)
        assertEquals(48000, stats["rate"])
        assertEquals("rnnoise", stats["eng"])
        // A null shapeReject means every pushed frame had an accepted shape.
        assertEquals(null, stats["shapeReject"])
        assertEquals(true, stats["installed"])
    }

    @Test
    fun microphoneFromGetUserMediaReachesNoiseSuppression() {
        // The microphone hears a 440 Hz tone at a quarter of full scale: -12 dBFS peak, -15 dBFS RMS.
        var n = 0L
        // Replaces the shadow recorder's input with a generated tone. n carries the phase across
        // reads, so the sine stays continuous between buffers.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                val b = buffer.order(ByteOrder.LITTLE_ENDIAN)
                // 8192 is a quarter of 32768, which gives 20·log10(0.25) ≈ −12 dB peak. A sine's
                // RMS is the peak over √2, which adds about −3 dB.
                repeat(sizeInBytes / 2) { b.putShort((8192 * kotlin.math.sin(2 * Math.PI * 440 * n++ / 48000)).toInt().toShort()) }
                return sizeInBytes
            }
        })
        try {
            @Suppress("UNCHECKED_CAST")
            val stream = (host.call(WEBRTC, "getUserMedia", mapOf("constraints" to mapOf("audio" to true))) as Reply.Success)
                .value as Map<String, Any?>
            assertEquals(1, (stream["audioTracks"] as List<*>).size)
            assertEquals("rnnoise", map("nsConfigure", mapOf("mode" to "auto", "engine" to "rnnoise"))["engine"])
            var stats = map("nsStats")
            // The processor is one for the process, so earlier tests' frames are in its count.
            val counted = (stats["frames"] as Int) + 30
            val end = System.currentTimeMillis() + 5000
            while ((stats["frames"] as Int) < counted && System.currentTimeMillis() < end) { Thread.sleep(50); stats = map("nsStats") }
            assertTrue((stats["frames"] as Int) >= counted)
            assertEquals(-12.0, stats["prePeakDb"] as Double, 0.5)
            assertEquals(-15.0, stats["preRmsDb"] as Double, 0.5)
            host.call(WEBRTC, "streamDispose", mapOf("streamId" to stream["streamId"]))
            // After disposal, the device module's input no longer holds a recorder.
            assertNull(field(field(webrtc().audioDeviceModule, "audioInput")!!, "audioRecord"))
        } finally {
            // The default shadow source is restored even when an assertion fails.
            ShadowAudioRecord.clearSource()
        }
    }

    @Test
    fun studioFallsBackWithItsReason() {
        // No ONNX runtime exists under the test, so a studio request has to fall back.
        val reply = map("nsConfigure", mapOf("mode" to "studio", "engine" to "studio"))
        val stats = map("nsStats")
        // One decision: the reply names the engine that runs, as the stats do.
        assertEquals("rnnoise", reply["engine"]); assertEquals("studio_unavailable", reply["reason"])
        assertEquals("rnnoise", stats["eng"]); assertEquals("studio_unavailable", stats["reason"])
        val facts = map("deviceFacts")
        assertEquals(Build.MODEL, facts["model"]); assertEquals(false, facts["studioAvailable"])
        // The runtime string is compared exactly as the plugin reports it.
        assertEquals("onnxruntime_missing", facts["studioReason"]); assertEquals("ort-1.31.0", facts["studioRuntime"])
        // The benchmark refuses with the same reason deviceFacts gives.
        assertEquals(mapOf("ok" to false, "reason" to "onnxruntime_missing"), map("nsBenchmark", mapOf("budgetUs" to 3000)))
        // Attaching a zero engine pointer is answered with 0.
        assertEquals(0, call("nsAttachExternal", mapOf("enginePtr" to 0)))
    }

    @Test
    fun routeAndSingerEdgesReachDartOnEvents() {
        host.call(EVENTS, "listen")
        map("nsConfigure", mapOf("mode" to "auto", "engine" to "rnnoise"))
        call("routes", mapOf("current" to "speaker"))
        // Bluetooth with mode 3 maps to the bt-sco route token, as GxNsRoute.of does in
        // GxNsRulesTest.
        call("routes", mapOf("current" to "bluetooth", "mode" to 3, "reason" to "sco"))
        call("singerMode", mapOf("on" to true, "source" to "mic", "levelTargetDbfs" to -20.0))
        call("singerMode", mapOf("on" to false))
        // Events arrive asynchronously, so this waits until both singer edges have been sent.
        host.idleUntil(2000) { events().count { it["step"] == "singerMode" } >= 2 }
        val reset = events().last { it["step"] == "routeReset" }
        // The reset names the previous route, the new one, and ns as its source.
        assertEquals("speaker", reset["from"]); assertEquals("bt-sco", reset["route"]); assertEquals("ns", reset["source"])
        assertEquals(listOf(true, false), events().filter { it["step"] == "singerMode" }.map { it["singerMode"] })
    }

    @Test
    fun speakerphoneSwitchesTheRouteForNs() {
        host.call(EVENTS, "listen")
        map("nsConfigure", mapOf("mode" to "auto", "engine" to "rnnoise"))
        // Turning the speakerphone off first makes the following reset come from earpiece.
        call("speakerphone", mapOf("on" to false))
        call("speakerphone", mapOf("on" to true))
        host.idleUntil(2000) { events().any { it["step"] == "routeReset" && it["route"] == "speaker" } }
        assertEquals("earpiece", events().last { it["step"] == "routeReset" }["from"])
        @Suppress("DEPRECATION")
        assertTrue(host.activity.applicationContext.getSystemService(AudioManager::class.java)!!.isSpeakerphoneOn)
    }

    @Test
    fun voiceEffectsAnswerLibraryMissing() {
        assertEquals("unknown_effect", map("fxConfigure", mapOf("effect" to "nope"))["reason"])
        assertEquals("library_missing", map("fxConfigure", mapOf("effect" to "girl"))["reason"])
        assertEquals("library_missing", map("fxBenchmark", mapOf("effect" to "girl"))["reason"])
        assertEquals("none", map("fxStats")["effect"])
        assertEquals(0, call("fxLatency"))
    }

    @Test
    fun userMuteAndAutoMuteSilenceTheRecorder() {
        // The device module's input holds the recorder and the mute flag checked below.
        val input = field(webrtc().audioDeviceModule, "audioInput")!!
        assertEquals(true, call("userMute", mapOf("muted" to true)))
        assertTrue(field(input, "microphoneMute") as Boolean)
        // The mute action runs on the worker, so drain waits for it before the next step.
        call("captureAction", mapOf("action" to "mute"))
        drain()
        // Auto mute keeps the engine muted after the user unmutes.
        assertEquals(true, call("userMute", mapOf("muted" to false)))
        // Resetting the capture action clears the auto mute, which leaves the user's unmute in
        // force.
        call("captureReset")
        drain()
        assertFalse(field(input, "microphoneMute") as Boolean)
    }

    @Test
    fun voiceCommunicationSwitchesTheRecordingSourceInPlace() {
        val adm = webrtc().audioDeviceModule
        val input = field(adm, "audioInput")!!
        // Private methods are called by reflection to create and start a recorder that the action
        // can switch.
        invoke(input, "initRecording", 48000, 1)
        invoke(input, "startRecording")
        call("captureAction", mapOf("action" to "voiceCommunication"))
        drain()
        // 7 is MediaRecorder.AudioSource.VOICE_COMMUNICATION.
        assertEquals(7, (field(input, "audioRecord") as AudioRecord).audioSource)
        // A pinned singer source wins over the policy.
        call("singerSource", mapOf("source" to "mic"))
        // 1 is MediaRecorder.AudioSource.MIC, the pinned singer source.
        drain()
        assertEquals(1, (field(input, "audioRecord") as AudioRecord).audioSource)
        invoke(input, "stopRecording")
    }

    @Test
    fun platformEffectsAttachToTheRecordingSession() {
        // This device offers platform AEC and NS.
        for (type in listOf(AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_NS)) ShadowAudioEffect.addEffect(
            AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(), AudioEffect.EFFECT_PRE_PROCESSING, "platform", "device"))
        // A live stream is needed so that a recorder with a session exists for the effects to
        // attach to.
        @Suppress("UNCHECKED_CAST")
        val stream = (host.call(WEBRTC, "getUserMedia", mapOf("constraints" to mapOf("audio" to true))) as Reply.Success)
            .value as Map<String, Any?>
        call("captureAction", mapOf("action" to "platformEffects"))
        drain()
        // The plugin's private switcher holds the session and the effect objects.
        val switcher = field(host.activity.flutterEngine.plugins.get(GravixClientPlugin::class.java)!!, "switcher")!!
        val session = (field(field(webrtc().audioDeviceModule, "audioInput")!!, "audioRecord") as AudioRecord).audioSessionId
        assertTrue(session > 0)
        assertEquals(session, field(switcher, "effectsSession"))
        assertTrue((field(switcher, "aec") as AudioEffect).enabled && (field(switcher, "ns") as AudioEffect).enabled)
        // The none action releases the effects, which leaves the fields null.
        call("captureAction", mapOf("action" to "none"))
        drain()
        assertNull(field(switcher, "aec"))
        host.call(WEBRTC, "streamDispose", mapOf("streamId" to stream["streamId"]))
    }

    @Test
    fun otherAppAudioIsDebouncedThenReported() {
        host.call(EVENTS, "listen")
        // Starts watching other apps' playback with the mute action.
        call("otherAppStart", mapOf("action" to "mute"))
        val am = host.activity.applicationContext.getSystemService(AudioManager::class.java)
        // Reports one foreign media player as active to the shadow AudioManager.
        shadowOf(am).setActivePlaybackConfigurationsFor(
            listOf(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()), true)
        // 300 ms is too short for the debounce, so the playback is not reported yet.
        host.idleUntil(300) { false }
        assertEquals(false, call("otherAppPlaying"))
        // Advancing the main looper clock by 1100 ms lets the debounced start fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        host.idleUntil(3000) { events().any { it["source"] == "otherApp" } }
        assertEquals(mapOf("playing" to true, "players" to 1, "source" to "otherApp"),
            events().first { it["source"] == "otherApp" })
        assertEquals(true, call("otherAppPlaying"))
        call("otherAppStop")
    }

    @Test
    fun recordErrorsBecomeEventsAndClearTheNativeStart() {
        host.call(EVENTS, "listen")
        val input = field(webrtc().audioDeviceModule, "audioInput")!!
        (field(input, "nativeCalledStartRecording") as AtomicBoolean).set(true)
        // Installs the guard around the recorder's error callback.
        call("recordGuard")
        val cb = field(input, "errorCallback") as JavaAudioDeviceModule.AudioRecordErrorCallback
        // Firing the error through the installed callback emits the event and clears the native
        // start flag that was set above.
        cb.onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode.AUDIO_RECORD_START_EXCEPTION, "busy")
        host.idleUntil(2000) { events().any { it["source"] == "record" } }
        assertEquals(mapOf("kind" to "start", "code" to "AUDIO_RECORD_START_EXCEPTION", "message" to "busy", "source" to "record"),
            events().first { it["source"] == "record" })
        assertFalse((field(input, "nativeCalledStartRecording") as AtomicBoolean).get())
        // Installing twice keeps one wrapper.
        call("recordGuard")
        // The second install leaves the same callback object in place.
        assertEquals(cb, field(input, "errorCallback"))
    }

    private fun drain() {
        // Waits for an empty task submitted to the plugin's worker, then idles the main looper for
        // 50 ms so replies posted back have run.
        val worker = GravixClientPlugin.provide() as ExecutorService
        worker.submit {}.get(5, TimeUnit.SECONDS)
        host.idleUntil(50) { false }
    }

    /**
     * getDeclaredField finds only fields declared on the object's own runtime class, not inherited
     * ones.
     */
    private fun field(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    /**
     * Takes the first declared method with that name and ignores overloads.
     */
    private fun invoke(o: Any, name: String, vararg args: Any): Any? =
        o.javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(o, *args)

    private companion object {
        const val CH = "com.weldelix.gravix_rtc/audio"
        const val EVENTS = "com.weldelix.gravix_rtc/audio_events"
        const val WEBRTC = "FlutterWebRTC.Method"
    }
}
