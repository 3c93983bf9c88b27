/*
 * Exposes the music mixer to Dart through a method channel and an event channel. "load" reads a
 * file on a background thread, decodes it into samples, hands them to MusicMixerEngine and replies
 * on the main thread. The other calls go straight to the engine singleton, and "play" first hooks
 * the engine into flutter_webrtc's audio device. While Dart listens, the engine's eventSink
 * forwards state events to the main thread. Detaching clears both handlers, drops the sink and
 * detaches the engine.
 */
package com.weldelix.gravix_cloud.music

import android.os.Handler
import android.os.Looper
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors

/** Flutter side of the music mixer: loads 16-bit PCM files and drives [MusicMixerEngine]. */
class MusicMixerPlugin : FlutterPlugin {
    private var channel: MethodChannel? = null
    private var events: EventChannel? = null
    /**
     * Kept only so webrtc() can look up the engine's plugin registry; it is null once detached.
     */
    private var binding: FlutterPlugin.FlutterPluginBinding? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread, so overlapping loads run one at a time in call order.
     */
    private val loader = Executors.newSingleThreadExecutor(::createThread)

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.binding = binding
        channel = MethodChannel(binding.binaryMessenger, "com.weldelix.gravix_rtc/music").also { ch ->
            ch.setMethodCallHandler { call, result ->
                val engine = MusicMixerEngine
                when (call.method) {
                    // {path, sampleRate, channels}: raw little-endian 16-bit PCM, read off the main thread.
                    "load" -> {
                        val path = call.argument<String>("path")
                        // Missing arguments default to 48000 Hz mono.
                        val rate = call.argument<Int>("sampleRate") ?: 48000
                        val channels = call.argument<Int>("channels") ?: 1
                        if (path == null) { result.error("E_ARGS", "path missing", null); return@setMethodCallHandler }
                        loader.execute {
                            val reply = runCatching {
                                val bytes = File(path).readBytes()
                                // An odd trailing byte is dropped: a 9-byte file gives 4 samples.
                                val samples = ShortArray(bytes.size / 2)
                                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
                                engine.load(samples, rate, channels)
                                // durationMs counts frames, not samples. For example, 96000
                                // samples at 48000 Hz stereo give 96000 × 1000 / 96000 = 1000 ms.
                                mapOf("ok" to true, "samples" to samples.size,
                                    "durationMs" to samples.size * 1000L / (rate * channels.coerceAtLeast(1)))
                            }.getOrElse { mapOf("ok" to false, "reason" to it.toString()) }
                            // Any failure in reading or decoding becomes an ok=false map with the
                            // reason instead of a channel error. The reply is posted back to the
                            // main thread.
                            main.post { result.success(reply) }
                        }
                    }
                    "play" -> {
                        // The pre-path hooks into flutter_webrtc's audio device once it exists.
                        engine.attach(webrtc()?.audioDeviceModule)
                        // The engine returns false when no samples are loaded.
                        result.success(engine.play())
                    }
                    "pause" -> { engine.pause(); result.success(null) }
                    "stop" -> { engine.stop(); result.success(null) }
                    "state" -> result.success(engine.state())
                    "setDelay" -> {
                        // Without a "samples" argument, -1 is passed to the router.
                        engine.router.delayTargetSamples = call.argument<Int>("samples") ?: -1
                        result.success(null)
                    }
                    "setGains" -> {
                        // Only the gains that are present change. Number accepts both int and
                        // double values from Dart.
                        call.argument<Number>("mic")?.let { engine.kernel.micGain = it.toFloat() }
                        call.argument<Number>("music")?.let { engine.kernel.musicGain = it.toFloat() }
                        result.success(null)
                    }
                    "setMonitor" -> {
                        engine.setMonitor(call.argument<Boolean>("on") ?: false, call.argument<Boolean>("media") ?: true)
                        result.success(null)
                    }
                    "describe" -> result.success(engine.router.describe() + " underflows=${engine.underflows}")
                    else -> result.notImplemented()
                }
            }
        }
        events = EventChannel(binding.binaryMessenger, "com.weldelix.gravix_rtc/music_events").also {
            it.setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
                    // The engine calls the sink from its worker thread, so each event is posted to
                    // the main thread before it reaches Dart.
                    MusicMixerEngine.eventSink = { e -> main.post { sink.success(e) } }
                }

                override fun onCancel(arguments: Any?) {
                    MusicMixerEngine.eventSink = null
                }
            })
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        events?.setStreamHandler(null)
        MusicMixerEngine.eventSink = null
        // Detaching puts the router back on PRE and zeroes the capture rate, so a later pause or
        // stop takes effect at once instead of fading.
        MusicMixerEngine.detach()
        channel = null; events = null; this.binding = null
    }

    /**
     * Falls back to sharedSingleton when there is no binding or the registry has no
     * FlutterWebRTCPlugin.
     */
    private fun webrtc(): FlutterWebRTCPlugin? =
        binding?.flutterEngine?.plugins?.get(FlutterWebRTCPlugin::class.java) as? FlutterWebRTCPlugin
            ?: FlutterWebRTCPlugin.sharedSingleton

    companion object {
        @JvmStatic fun createThread(r: Runnable): Thread = Thread(r, "gravix-music-load")
    }
}
