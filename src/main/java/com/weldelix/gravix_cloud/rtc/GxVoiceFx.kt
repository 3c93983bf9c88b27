/*
 * Applies voice effect presets to audio buffers in place through the gxfx native library.
 * configure loads the library on first use and creates one native handle, giving it the watchdog
 * limits and the current music bypass flag. It then sets the preset, tells the music router
 * whether an effect is wanted, and installs the processor. process runs on the audio path and
 * hands rebuilds and watchdog notices to the single worker thread, which also runs benchmarks and
 * music bypass notices. handle and used are volatile because the audio path and the worker both
 * read them.
 */
package com.weldelix.gravix_cloud.rtc

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.weldelix.gravix_cloud.music.MusicMixerEngine
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

/**
 * 음성 이펙트 프리셋을 네이티브 라이브러리(gxfx)로 적용하는 브리지. 오디오 버퍼는 제자리에서
 * 처리하고, 재빌드·워치독·음악 바이패스 통지는 단일 워커 스레드에서 보낸다.
 */
object GxVoiceFx {
    private const val TAG = "GravixRTC"

    // 재빌드·상태 통지·벤치마크를 직렬로 처리하는 전용 스레드.
    private val worker by lazy { Executors.newSingleThreadExecutor(ThreadFactory { Thread(it, "gravix-fx") }) }

    /**
     * Gives threads the same name as the worker's thread.
     */
    @JvmStatic fun createThread(r: Runnable): Thread = Thread(r, "gravix-fx")
    fun workerExecutor(): ExecutorService = worker
    fun isNativeLoaded(): Boolean = loaded

    /** 프리셋 와이어 id — 인덱스가 그대로 네이티브 프리셋 번호가 되므로 순서를 유지해야 한다. */
    val PRESETS = listOf(
        "none",
        "studio", "hall", "robot", "girl", "transformer", "boy", "child",
        "woman", "man", "foreigner",
        "ethereal", "magnetic", "fresh", "energetic", "rich",
        "muffled", "round", "falsetto", "full",
        "clear", "resonant", "loudClear", "softRoom", "largeRoom",
        "valley", "basement",
        "ktv", "enhancedKtv", "popular", "rock", "vocalConcert", "gramophone",
        "autotuneMajorC", "autotuneMinorA", "autotuneHarmonicMinor"
    )

    private var loadError: String? = null
    /**
     * The library load is tried once, on first access. A failure sets loadError and caches false,
     * so later calls do not retry.
     */
    private val loaded: Boolean by lazy {
        try { System.loadLibrary("gxfx"); true } catch (_: Throwable) { loadError = "library_missing"; false }
    }

    @Volatile private var handle: Long = 0
    /**
     * A handle of 0 means no native instance exists yet.
     */
    @Volatile private var used = false  // 한 번 구성되기 전에는 process 가 네이티브를 호출하지 않는다

    // 음악 재생 상태와 음악 선혼합(바이패스) 여부.
    @Volatile private var musicActive = false
    @Volatile private var musicPreMixed = false
    @Volatile var eventSink: ((Map<String, Any?>) -> Unit)? = null

    /**
     * nativeStatus fills nine ints. Slots 0 and 1 are preset indexes looked up in PRESETS, and
     * slots 3 and 4 are flags where any nonzero value means true. Callers reach this only after
     * handle is nonzero.
     */
    private fun state(): Map<String, Any?> {
        val out = IntArray(9)
        nativeStatus(handle, out)
        val presets = PRESETS
        return mapOf(
            "effect" to presets[out[0]],
            "active" to presets[out[1]],
            "rate" to out[2],
            "musicBypass" to (out[3] != 0),
            "watchdog" to (out[4] != 0),
            "latencyMs" to out[5],
            "frames" to out[6],
            "over" to out[7],
            "maxUs" to out[8],
        )
    }

    // --- 구성 ---
    @Synchronized
    fun configure(plugin: FlutterWebRTCPlugin?, args: Map<String, Any?>): Map<String, Any?> {
        // A missing or non-string effect falls back to "none". For example, "hall" gives idx 2,
        // which becomes native preset 2.
        val effect = args["effect"] as? String ?: "none"
        val idx = PRESETS.indexOf(effect)
        if (idx < 0) return mapOf("ok" to false, "reason" to "unknown_effect")
        // Choosing "none" before any handle exists succeeds without loading the library.
        if (idx == 0 && handle == 0L) return mapOf("ok" to true, "effect" to "none", "active" to "none", "reason" to "ok")
        if (!loaded) return mapOf("ok" to false, "reason" to (loadError ?: "library_missing"))
        // The handle is created once, with a watchdog budget of 6000 µs over 5 consecutive blocks.
        // It takes the bypass flag that setMusicBypass may have recorded earlier.
        if (handle == 0L) {
            handle = nativeCreate()
            nativeSetWatchdog(handle, WATCHDOG_US, WATCHDOG_CONSECUTIVE)
            nativeSetBypass(handle, musicPreMixed)
        }
        val r = nativeSetPreset(handle, idx)
        // From here on, process calls into native code, even if setting the preset failed.
        used = true
        // 이펙트 요구 = 프리셋 적용 성공 && none 아님.
        MusicMixerEngine.router.effectWanted = idx != 0 && r == 0
        // 오디오 처리 경로에 프로세서를 설치한다.
        val installed = GxNoiseProcessor.installOn(plugin, "fxConfigure")
        return state() + mapOf("ok" to (r == 0), "installed" to installed, "reason" to if (r == 0) "ok" else "failed")
    }

    /** 워커 스레드에서 지정 프리셋의 처리 시간을 측정해 결과를 done 으로 돌려준다. */
    fun benchmark(args: Map<String, Any?>, done: (Map<String, Any?>) -> Unit) {
        val presets = PRESETS
        // The defaults are "girl", 48000 Hz and 5 seconds. A benchmark needs no handle and runs
        // off the caller's thread.
        val idx = presets.indexOf(args["effect"] as? String ?: "girl")
        val rate = (args["rate"] as? Number)?.toInt() ?: 48000
        val seconds = (args["seconds"] as? Number)?.toInt() ?: 5
        if (idx < 0 || !loaded) { done(mapOf("ok" to false, "reason" to (loadError ?: "unknown_effect"))); return }
        worker.execute {
            val out = IntArray(5)
            val r = nativeBenchmark(idx, rate, seconds, out)
            done(
                mapOf(
                    "ok" to (r == 0), "effect" to presets[idx], "rate" to rate,
                    "blocks" to out[0], "p50Us" to out[1], "p95Us" to out[2],
                    "maxUs" to out[3], "latencyMs" to out[4],
                )
            )
        }
    }

    /** 현재 이펙트 상태 — 핸들이 없으면 none. */
    fun stats(): Map<String, Any?> {
        if (handle == 0L) return mapOf("ok" to true, "effect" to "none", "active" to "none", "reason" to "ok")
        return state() + mapOf("ok" to true, "reason" to "ok")
    }

    /** 이펙트가 실제로 적용 중이고 워치독이 걸리지 않았을 때만 지연(ms), 아니면 0. */
    fun latencyMs(): Int {
        // Reports latency only while the active preset (slot 1) is not none and the watchdog flag
        // (slot 4) is clear.
        if (handle == 0L || !used) return 0
        val out = IntArray(9); nativeStatus(handle, out)
        return if (out[1] != 0 && out[4] == 0) out[5] else 0
    }

    // 프레임 모양이 맞을 때만 버퍼를 제자리에서 처리한다. 2 = 재빌드 필요, 3 = 워치독 발동.
    fun process(buffer: ByteBuffer, numFrames: Int, channels: Int) {
        if (!used || handle == 0L) return
        // reject returns null for an acceptable shape, and only then does the run block execute.
        // The rate is numFrames × 100, which treats each block as 10 ms, so 480 frames gives
        // 48000.
        GxNsFrameShape.reject(numFrames, buffer.capacity(), buffer.isDirect, channels) ?: run {
            when (nativeProcess(handle, buffer, numFrames, numFrames * 100)) {
                // Rebuilds and watchdog notices go to the worker so the audio path does not wait
                // on them.
                2 -> worker.execute { nativeRebuild(handle) }
                3 -> worker.execute { eventSink?.invoke(state() + ("type" to "watchdog")) }
            }
        }
    }

    /**
     * Unchanged values are ignored. The flag is stored even without a handle, so configure can
     * apply it when it creates one.
     */
    fun setMusicBypass(on: Boolean) {
        if (musicPreMixed == on) return
        musicPreMixed = on
        if (handle != 0L) {
            nativeSetBypass(handle, on)
            // 바이패스는 즉시 적용하고 통지만 워커에서 보낸다.
            worker.execute { eventSink?.invoke(state() + ("type" to "music")) }
        }
    }

    /** 음악 재생 상태만 기록한다. */
    fun onMusic(active: Boolean) {
        // Only records the flag. Nothing in this object reads musicActive.
        if (musicActive == active) return
        musicActive = active
    }

    private const val RESULT_NEED_REBUILD = 2
    private const val RESULT_WATCHDOG = 3
    private const val WATCHDOG_US = 6000
    private const val WATCHDOG_CONSECUTIVE = 5

    /**
     * Becomes true after the first configure that reaches native code.
     */
    fun wanted(): Boolean = used

    // --- native ---
    @JvmStatic private external fun nativeCreate(): Long
    @JvmStatic private external fun nativeSetPreset(handle: Long, index: Int): Int
    @JvmStatic private external fun nativeProcess(handle: Long, buffer: ByteBuffer, numFrames: Int, sampleRate: Int): Int
    @JvmStatic private external fun nativeSetBypass(handle: Long, bypass: Boolean)
    @JvmStatic private external fun nativeRebuild(handle: Long)
    @JvmStatic private external fun nativeStatus(handle: Long, out: IntArray)
    @JvmStatic private external fun nativeBenchmark(index: Int, rate: Int, seconds: Int, out: IntArray): Int
    @JvmStatic private external fun nativeSetWatchdog(handle: Long, budgetUs: Int, consecutive: Int)
}
