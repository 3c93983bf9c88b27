package com.weldelix.gravix_cloud.rtc

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.weldelix.gravix_cloud.GravixEffectsProbe
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// The rtc hub: attaches the effects availability probe beside its own channels.
class GravixClientPlugin : FlutterPlugin {
    private val probe = GravixEffectsProbe()
    private var binding: FlutterPlugin.FlutterPluginBinding? = null
    private var channel: MethodChannel? = null
    private var events: EventChannel? = null
    @Volatile private var sink: EventChannel.EventSink? = null
    private val main = Handler(Looper.getMainLooper())
    private val switcher = GxCaptureSwitcher({ webrtc()?.audioDeviceModule }, { worker })
    private var monitor: GxOtherAppAudioMonitor? = null
    private var audioSwitch: GxAudioSwitchManager? = null
    // The player a keep-alive playout of this app runs, and the capture action taken while other
    // apps play; both come with otherAppStart.
    @Volatile private var keepAliveUsage: Int? = null
    @Volatile private var otherAppAction = OtherAppAudioPolicy.Action.NONE

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        probe.onAttachedToEngine(binding)
        this.binding = binding
        val ctx = binding.applicationContext
        audioSwitch = GxAudioSwitchManager(ctx)
        GxNoiseProcessor.eventSink = { send("ns", it) }
        GxNoiseProcessor.stateReader = {
            "adm=${webrtc()?.audioDeviceModule != null} userMuted=${switcher.userMuted} otherApp=${monitor?.playing}"
        }
        GxVoiceFx.eventSink = { send("fx", it) }
        GxRecordStartGuard.eventSink = { send("record", it) }
        channel = MethodChannel(binding.binaryMessenger, "com.weldelix.gravix_rtc/audio").also { ch ->
            ch.setMethodCallHandler { call, result ->
                val args = call.arguments as? Map<String, Any?> ?: emptyMap()
                // Replies from worker threads go back on the main thread.
                val later: (Map<String, Any?>) -> Unit = { r -> main.post { result.success(r) } }
                when (call.method) {
                    "nsConfigure" -> result.success(GxNoiseProcessor.configure(ctx, webrtc(), args))
                    "nsStats" -> result.success(GxNoiseProcessor.stats())
                    "deviceFacts" -> result.success(GxNoiseProcessor.deviceFacts(ctx))
                    "nsBenchmark" ->
                        GxNoiseProcessor.benchmark(ctx, (args["budgetUs"] as? Number)?.toInt() ?: 3000, later)
                    "nsAttachExternal" ->
                        result.success(GxNoiseProcessor.attachExternalEngine((args["enginePtr"] as? Number)?.toLong() ?: 0L))
                    "routes" -> { GxNoiseProcessor.onRoutes(args); result.success(null) }
                    "speakerphone" -> { audioSwitch?.enableSpeakerphone(args["on"] == true); result.success(null) }
                    "chatroom" -> { GxNoiseProcessor.onChatroom(args["engaged"] == true); result.success(null) }
                    "music" -> { GxNoiseProcessor.onMusic(args["active"] == true); result.success(null) }
                    "singerMode" -> {
                        GxNoiseProcessor.setSingerMode(args["on"] == true, singerSource(ctx, args), GxSingerLevel.of(args))
                        result.success(null)
                    }
                    "startLocalRecording" -> {
                        GxRecordStartGuard.installOn(webrtc()?.audioDeviceModule)
                        result.success(GxNoiseProcessor.installOn(webrtc(), "startLocalRecording"))
                    }
                    "fxConfigure" -> result.success(GxVoiceFx.configure(webrtc(), args))
                    "fxBenchmark" -> GxVoiceFx.benchmark(args, later)
                    "fxStats" -> result.success(GxVoiceFx.stats())
                    "fxLatency" -> result.success(GxVoiceFx.latencyMs())
                    "fxMusicBypass" -> { GxVoiceFx.setMusicBypass(args["on"] == true); result.success(null) }
                    "captureAction" -> {
                        switcher.apply(OtherAppAudioPolicy.Action.parse(args["action"] as? String))
                        result.success(null)
                    }
                    "singerSource" -> { switcher.setSingerSource(singerSource(ctx, args)); result.success(null) }
                    "captureReset" -> { switcher.reset(); result.success(null) }
                    "userMute" -> result.success(switcher.setUserMute(args["muted"] == true))
                    "otherAppStart" -> {
                        keepAliveUsage = (args["keepAliveUsage"] as? Number)?.toInt()
                        otherAppAction = OtherAppAudioPolicy.Action.parse(args["action"] as? String)
                        otherApp(ctx).start()
                        result.success(null)
                    }
                    "otherAppStop" -> { monitor?.stop(); result.success(null) }
                    "otherAppPlaying" -> result.success(monitor?.playing ?: false)
                    "recordGuard" -> { GxRecordStartGuard.installOn(webrtc()?.audioDeviceModule); result.success(null) }
                    else -> result.notImplemented()
                }
            }
        }
        events = EventChannel(binding.binaryMessenger, "com.weldelix.gravix_rtc/audio_events").also {
            it.setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) { sink = events }
                override fun onCancel(arguments: Any?) { sink = null }
            })
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        probe.onDetachedFromEngine()
        channel?.setMethodCallHandler(null)
        events?.setStreamHandler(null)
        GxNoiseProcessor.eventSink = null
        GxNoiseProcessor.stateReader = null
        GxVoiceFx.eventSink = null
        GxRecordStartGuard.eventSink = null
        monitor?.dispose()
        monitor = null
        channel = null; events = null; sink = null; this.binding = null
    }

    /** Events come from worker, ticker and record threads; Flutter takes them on the main thread. */
    private fun send(source: String, event: Map<String, Any?>) {
        main.post { sink?.success(event + ("source" to source)) }
    }

    private fun otherApp(ctx: Context): GxOtherAppAudioMonitor = monitor ?: GxOtherAppAudioMonitor(
        ctx,
        { listOfNotNull(keepAliveUsage?.let { OtherAppAudioPolicy.keepAlivePlayer(it) }) },
        { send("otherApp", it) },
        { playing -> switcher.apply(if (playing) otherAppAction else OtherAppAudioPolicy.Action.NONE) },
    ).also { monitor = it }

    private fun singerSource(ctx: Context, args: Map<String, Any?>): Int? {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val unprocessed = am?.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true"
        return GxSingerSource.resolve(args["source"] as? String, Build.VERSION.SDK_INT, unprocessed)
    }

    // The flutter_webrtc plugin registered on this engine, else its shared instance.
    private fun webrtc(): FlutterWebRTCPlugin? =
        binding?.flutterEngine?.plugins?.get(FlutterWebRTCPlugin::class.java) as? FlutterWebRTCPlugin
            ?: FlutterWebRTCPlugin.sharedSingleton

    companion object {
        // Capture switching runs here, off the main and audio threads.
        private val worker: ExecutorService by lazy {
            Executors.newSingleThreadExecutor { Thread(it, "GravixCapture") }
        }

        fun provide(): Any? = worker
    }
}
