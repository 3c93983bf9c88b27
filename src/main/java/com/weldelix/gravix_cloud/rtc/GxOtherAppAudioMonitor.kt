/*
 * Watches audio playback by other apps and reports whether any is playing, after debouncing the
 * start and the end. start, stop and dispose only post work to the worker thread, so registration,
 * evaluation and the running, lastPlayers and debouncer state are touched only there. The playback
 * callback is also delivered on worker. Each evaluate turns the configurations into Player values
 * and lets OtherAppAudioPolicy count the foreign ones. It feeds that count to the debouncer and
 * schedules a recheck, then posts any state change to the main thread for onChange and emit.
 * dispose must be the last call, because it quits the thread.
 */
package com.weldelix.gravix_cloud.rtc

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log

/**
 * 他アプリ音声のデバウンス監視。
 *
 * AudioManager#getActivePlaybackConfigurations と登録用
 * AudioManager.AudioPlaybackCallback を使い、音の"立ち上がり/お尻"を
 * デバウンスして onChange / emit に通知する。判定本体は
 * [OtherAppAudioPolicy] (ここは配線のみの薄い I/O)。
 *
 * - 自アプリの player は ownPlayers が返すものとして除外する。
 * - 専用 HandlerThread (= worker) 上で評価/デバウンスする。
 */
internal class GxOtherAppAudioMonitor(
    context: Context,
    /** 自アプリの発音中 player 一覧を返す。 */
    private val ownPlayers: () -> List<OtherAppAudioPolicy.Player>,
    private val emit: (Map<String, Any?>) -> Unit,
    private val onChange: (Boolean) -> Unit = {},
) {
    companion object {
        private const val TAG = "GxOtherAppAudio"
        /** 立ち上がりのデバウンス (ms)。 */
        const val ON_DELAY_MS = 1000L
        /** お尻のデバウンス (ms)。 */
        const val OFF_DELAY_MS = 2000L
    }

    private val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // onChange and emit are always posted here, so listeners run on the main thread, never on
    // worker.
    private val main = Handler(Looper.getMainLooper())
    // Started at construction; only dispose stops it.
    private val thread = HandlerThread("GravixOtherAppAudio").apply { start() }
    private val worker = Handler(thread.looper)
    private val debouncer = OtherAppAudioPolicy.Debouncer(ON_DELAY_MS, OFF_DELAY_MS)
    // Passes null so a timer-driven evaluation re-reads the active configurations itself instead
    // of waiting for a callback.
    private val recheck = Runnable { evaluate(null) }

    private val callback: Any? = object : AudioManager.AudioPlaybackCallback() {
        override fun onPlaybackConfigChanged(configs: List<AudioPlaybackConfiguration>?) {
            evaluate(configs)
        }
    }

    // Read and written only on worker; it blocks double registration and makes evaluate a no-op
    // after stop.
    private var running = false
    // Written on worker but readable from any thread, hence volatile.
    @Volatile
    var playing: Boolean = false
        private set
    // Only used to log when the foreign player count changes.
    private var lastPlayers = 0

    /** start 時に呼ぶ (worker へ)。 */
    fun start() {
        worker.post {
            // A repeated start while running does nothing.
            if (!running && callback != null) {
                running = true
                try {
                    am.registerAudioPlaybackCallback(
                        callback as AudioManager.AudioPlaybackCallback,
                        worker
                    )
                } catch (e: Throwable) {
                    // best-effort
                }
                // The callback fires only on changes, so players already sounding at start are
                // counted by this first pass.
                evaluate(null)
            }
        }
    }

    /** stop 時に呼ぶ (worker へ)。 */
    fun stop() {
        worker.post { stopOnWorker() }
    }

    /** HandlerThread も畳む。 */
    fun dispose() {
        worker.post {
            stopOnWorker()
            // Runs in the same task after stopOnWorker, so unregistration happens before the
            // looper ends.
            thread.quitSafely()
        }
    }

    private fun stopOnWorker() {
        if (!running) return
        running = false
        // Drops any pending recheck so a stopped monitor schedules no further evaluations.
        worker.removeCallbacks(recheck)
        try {
            am.unregisterAudioPlaybackCallback(callback as AudioManager.AudioPlaybackCallback)
        } catch (e: Throwable) {
            // best-effort
        }
        // Clears debounce timing so the next start begins fresh.
        debouncer.reset()
        // Only onChange(false) is sent on stop; emit is not called here.
        if (playing) {
            playing = false
            main.post { onChange(false) }
        }
    }

    private fun evaluate(given: List<AudioPlaybackConfiguration>?) {
        if (!running) return
        // A null list from recheck or start means pull the current list; if that read fails, no
        // players are seen.
        val configs = given ?: try {
            am.activePlaybackConfigurations!!
        } catch (e: Throwable) {
            emptyList<AudioPlaybackConfiguration>()
        }
        // 全 player を public の特徴値だけへ。純関数が他アプリを抽出する。
        val candidates = configs.map { toPlayer(it) }
        // If ownPlayers throws, nothing is excluded as our own.
        val own = try { ownPlayers() } catch (e: Throwable) { emptyList() }
        val players = OtherAppAudioPolicy.foreignPlayers(candidates, own)
        val now = SystemClock.uptimeMillis()
        // Captured before update so a transition can be detected by comparing with after.
        val before = debouncer.state
        val after = debouncer.update(players > 0, now)

        // 次の境界で重複起動なく再評価 (リセットしてから次を張る)。
        worker.removeCallbacks(recheck)
        // Removing first keeps at most one recheck pending; the extra 1 ms lands just past the
        // boundary, e.g. nextCheckAt 5000 posts the recheck at uptime 5001, the same clock as now.
        debouncer.nextCheckAt()?.let { worker.postAtTime(recheck, it + 1) }

        if (players != lastPlayers) {
            lastPlayers = players
            Log.d(
                TAG,
                "players=$players all=${candidates.size} own=${own.size} " +
                    candidates.joinToString(prefix = "[", postfix = "]") { c ->
                        "u${c.usage}/c${c.contentType}/spk=${c.onSpeaker}"
                    }
            )
        }
        // The posted lambda captures after and players, so the main thread sees this pass's values
        // even if worker moves on.
        if (after != before) {
            playing = after
            main.post {
                onChange(after)
                emit(mapOf("playing" to after, "players" to players))
            }
        }
    }

    // Built-in speaker and earpiece count as audible; speaker-safe is added only on API 30 and
    // above.
    private fun isAcoustic(type: Int): Boolean =
        type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ||
            type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ||
            (Build.VERSION.SDK_INT >= 30 && type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE)

    private fun toPlayer(c: AudioPlaybackConfiguration): OtherAppAudioPolicy.Player {
        val attrs = c.audioAttributes
        // 出力デバイスが内蔵スピーカー/レシーバーか。読めないときは null (=未判定)。
        var onSpeaker: Boolean? = null
        // Below API 31 the device is not read, so onSpeaker stays null.
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                c.audioDeviceInfo?.let { onSpeaker = isAcoustic(it.type) }
            } catch (e: Throwable) {
                // best-effort
            }
        }
        return OtherAppAudioPolicy.Player(attrs.usage, attrs.contentType, onSpeaker)
    }
}
