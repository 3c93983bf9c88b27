/*
 * Keeps one State per handle in a concurrent map. Every setter and nativeProcess look the handle
 * up and lock that State, and unknown handles are ignored or answered with -1. nativeProcess
 * meters a frame, updates music detection, applies either bypass make-up plus singer gain or own
 * AGC gain in place, meters again and records timing. nativeStatus and nativeStats copy the state
 * out as fixed-order int arrays.
 */
package com.weldelix.gravix_cloud.rtc

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The NS engine, in Kotlin with the native library's interface. The denoising models can't be had,
 * so frames pass through with the gains (own AGC, singer level, bypass make-up) applied, metered
 * and timed as GxNoiseProcessor reads them.
 */
object GxNsNative {
  /**
   * These codes are kept in State.reason, where 0 means none. nativeReasonName maps them to the
   * same strings GxNsFallback uses as reasons.
   */
  private const val REASON_STUDIO_SLOW = 1
  private const val REASON_STUDIO_SUPPRESS = 2
  private const val REASON_STUDIO_UNAVAILABLE = 3
  /**
   * Own AGC aims the RMS at -18 dBFS and holds its gain within -6..+12 dB. For example, a -40 dBFS
   * voice wants +22 dB and is capped at +12.
   */
  private const val AGC_TARGET_DBFS = -18f
  private const val AGC_MIN_DB = -6f
  private const val AGC_MAX_DB = 12f
  /**
   * Frames with RMS below -50 dBFS count as silence: AGC and singer gain hold still, and music
   * detection counts them as quiet.
   */
  private const val VOICE_FLOOR_DBFS = -50f
  private const val MUSIC_ON_FRAMES = 300   // 3 s of unbroken sound
  private const val WINDOW = 1000           // 10 s of 10 ms frames

  /**
   * After creation, every field is read and written under synchronized(state). watchdogUs and
   * p95Window stay fixed for the handle's life.
   */
  private class State(var engine: Int, var agcOn: Boolean, val watchdogUs: Int, val p95Window: Int) {
    var agcOrder = 0
    /**
     * Measured in hundredths of a dB: 4000 lets studio take up to 40 dB off a voiced frame before
     * it counts as suppressing.
     */
    var attenLimitCentiDb = 4000
    var p95BudgetUs = 3000
    var bypass = false
    var autoMusic = true
    /**
     * Holds the attached engine pointer, where 0 means none. With 0, studio frames stay out of
     * studio timing and status reports studio as unattached.
     */
    var external = 0L
    var transition = false
    var rate = 0
    /**
     * agcDb is the AGC's running gain, kept across frames. agcAppliedDb is what the last frame
     * actually got, and it is 0 when AGC did not apply.
     */
    var agcDb = 0f
    var agcAppliedDb = 0f
    var targetDbfs = -16f
    var levelMaxDb = 0f
    var riseDbPerS = 3f
    var singerGainDb = 0f
    var singerLevelDb = -120f
    var makeupDb = 0f
    var loudRun = 0
    var quietRun = 0
    var musicDetected = false
    var preRms = -120f; var prePeak = -120f; var postRms = -120f; var postPeak = -120f
    var frames = 0; var over = 0; var underflows = 0; var switches = 0
    val timesUs = IntArray(WINDOW)
    val studioUs = IntArray(max(1, p95Window))
    /**
     * studioN counts studio-timed frames since the last reset or attach. studioP95 is recomputed
     * only once studioN reaches the ring size.
     */
    var studioN = 0
    var studioP95 = 0
    var reason = 0
  }

  private val states = ConcurrentHashMap<Long, State>()
  private val nextHandle = AtomicLong(0)

  // Pure Kotlin: nothing to load, so never a load error.
  val loadError: String? = null

  fun available(): Boolean = true

  fun provide(): Any? = available()

  fun engineOf(name: String?): Int = when (name) {
    "rnnoise" -> 1
    "studio" -> 2
    else -> 0
  }

  fun engineName(e: Int): String = when (e) {
    1 -> "rnnoise"
    2 -> "studio"
    else -> "off"
  }

  fun nativeCreate(engine: Int, agcOn: Int, agcOrder: Int, watchdogUs: Int, p95WindowFrames: Int): Long {
    val h = nextHandle.incrementAndGet()
    states[h] = State(engine, agcOn != 0, watchdogUs, p95WindowFrames).also { it.agcOrder = agcOrder }
    return h
  }

  fun nativeSetEngine(h: Long, engine: Int) {
    val s = states[h] ?: return
    synchronized(s) {
      // A switch is counted and a transition flagged only on a real change, so setting the same
      // engine again leaves the stats alone.
      if (s.engine != engine) { s.switches++; s.transition = true }
      s.engine = engine
    }
  }

  fun nativeSetAgc(h: Long, on: Boolean, order: Int) {
    val s = states[h] ?: return
    synchronized(s) { s.agcOn = on; s.agcOrder = order }
  }

  fun nativeSetStudioLimits(h: Long, attenLimitCentiDb: Int, p95BudgetUs: Int) {
    val s = states[h] ?: return
    synchronized(s) { s.attenLimitCentiDb = attenLimitCentiDb; s.p95BudgetUs = p95BudgetUs }
  }

  fun nativeSetBypass(h: Long, bypass: Boolean) {
    val s = states[h] ?: return
    synchronized(s) { s.bypass = bypass }
  }

  fun nativeSetAutoMusic(h: Long, on: Boolean) {
    val s = states[h] ?: return
    synchronized(s) { s.autoMusic = on; if (!on) s.musicDetected = false }
  }

  fun nativeResetMusic(h: Long) {
    val s = states[h] ?: return
    synchronized(s) { s.loudRun = 0; s.quietRun = 0; s.musicDetected = false }
  }

  /** Clears the gain state, as a route change leaves the old device's levels behind. */
  fun nativeRequestReset(h: Long) {
    val s = states[h] ?: return
    // Zeroing studioN and reason restarts the studio p95 window and drops any slow or suppress
    // verdict.
    synchronized(s) { s.agcDb = 0f; s.singerGainDb = 0f; s.studioN = 0; s.reason = 0; s.transition = true }
  }

  /**
   * Returns -1 for an unknown handle, else 0. Any pointer, even 0, restarts studio timing and
   * clears the reason.
   */
  fun nativeAttachExternal(h: Long, enginePtr: Long): Int {
    val s = states[h] ?: return -1
    synchronized(s) { s.external = enginePtr; s.studioN = 0; s.reason = 0 }
    return 0
  }

  fun nativeSetSingerLevel(h: Long, targetDbfs: Float, maxDb: Float, riseDbPerS: Float) {
    val s = states[h] ?: return
    synchronized(s) {
      s.targetDbfs = targetDbfs; s.levelMaxDb = maxDb; s.riseDbPerS = riseDbPerS
      if (maxDb == 0f) s.singerGainDb = 0f
    }
  }

  fun nativeSetBypassMakeup(h: Long, db: Float) {
    val s = states[h] ?: return
    synchronized(s) { s.makeupDb = db }
  }

  /**
   * Returns -1 for an unknown handle, -2 for a heap buffer or one too small for numFrames floats,
   * and 0 otherwise. Samples are native-order float32 on a 16-bit scale, accessed by absolute
   * index on a duplicate, so the caller's position does not move.
   */
  fun nativeProcess(h: Long, buf: ByteBuffer, numFrames: Int, rate: Int): Int {
    val s = states[h] ?: return -1
    if (!buf.isDirect || buf.capacity() < numFrames * 4) return -2
    val t0 = System.nanoTime()
    val f = buf.duplicate().order(ByteOrder.nativeOrder())
    synchronized(s) {
      s.transition = false
      s.rate = rate
      // An underflow is counted when rate is 0 or numFrames is not 10 ms of it, such as 441 frames
      // at 48000. The frame is still processed.
      if (rate == 0 || numFrames * 100 != rate) s.underflows++
      val (preRms, prePeak) = levels(f, numFrames)
      s.preRms = preRms; s.prePeak = prePeak
      detectMusic(s, preRms)
      // Only the gain stages run here; bypass skips NS and AGC and applies the fixed make-up.
      val gainDb = if (s.bypass) {
        // Bypass reports no AGC and applies make-up plus singer gain. For example, 3 dB of make-up
        // and 2 dB of singer gain give 5 dB.
        s.agcAppliedDb = 0f
        s.makeupDb + singerGain(s, preRms, numFrames, rate)
      } else {
        // AGC adapts and applies only while NS is on. With engine 0 the frame gets 0 dB, but agcDb
        // keeps its last value.
        if (s.agcOn && s.engine != 0) agc(s, preRms)
        s.agcAppliedDb = if (s.agcOn && s.engine != 0) s.agcDb else 0f
        s.agcAppliedDb
      }
      if (gainDb != 0f) {
        // Converts dB to a linear factor: +6 dB gives about 2.0. The scaled samples are then
        // clamped to the 16-bit range.
        val g = 10f.pow(gainDb / 20f)
        for (i in 0 until numFrames) {
          f.putFloat(i * 4, (f.getFloat(i * 4) * g).coerceIn(-32768f, 32767f))
        }
      }
      val (postRms, postPeak) = levels(f, numFrames)
      s.postRms = postRms; s.postPeak = postPeak
      // The elapsed time covers both meterings. The attenuation passed on is pre minus post RMS,
      // so a boost gives a negative value, which stays under a positive limit.
      time(s, ((System.nanoTime() - t0) / 1000L).toInt(), preRms - postRms)
    }
    return 0
  }

  private fun levels(f: ByteBuffer, n: Int): Pair<Float, Float> {
    var sum = 0.0
    var peak = 0f
    for (i in 0 until n) {
      val v = f.getFloat(i * 4)
      sum += v * v
      peak = max(peak, abs(v))
    }
    // Returns RMS and peak in dBFS over the first n floats. With n 0, both come out as -120.
    return db(sqrt(sum / max(1, n)).toFloat()) to db(peak)
  }

  private fun db(v: Float): Float = if (v <= 0f) -120f else max(-120f, 20f * log10(v / 32768f))

  /** Slow AGC toward the target level, moving 0.1 dB per voiced frame. */
  private fun agc(s: State, rmsDb: Float) {
    if (rmsDb < VOICE_FLOOR_DBFS) return
    val want = (AGC_TARGET_DBFS - rmsDb).coerceIn(AGC_MIN_DB, AGC_MAX_DB)
    // Moves at most 0.1 dB per voiced frame, about 10 dB per second at 10 ms frames. Going from 0
    // to +12 dB therefore takes 120 voiced frames.
    s.agcDb += (want - s.agcDb).coerceIn(-0.1f, 0.1f)
  }

  /** Singer level normaliser: rises at most riseDbPerS, falls at once, never above maxDb. */
  private fun singerGain(s: State, rmsDb: Float, numFrames: Int, rate: Int): Float {
    if (s.levelMaxDb <= 0f) return 0f
    if (rmsDb >= VOICE_FLOOR_DBFS) {
      val want = (s.targetDbfs - rmsDb).coerceIn(0f, s.levelMaxDb)
      // The per-frame rise is the per-second rate times the frame duration: 3 dB/s with 480 frames
      // at 48000 gives 0.03 dB. A rate of 0 divides by 1 instead.
      val step = s.riseDbPerS * numFrames / max(1, rate).toFloat()
      s.singerGainDb = if (want > s.singerGainDb) min(want, s.singerGainDb + step) else want
    }
    s.singerLevelDb = rmsDb + s.singerGainDb
    return s.singerGainDb
  }

  /** Music is sound without speech pauses: 3 s unbroken turns it on, 1 s of quiet turns it off. */
  private fun detectMusic(s: State, rmsDb: Float) {
    if (!s.autoMusic) return
    // Any quiet frame resets the loud run, so 300 loud frames must come back to back. 100 quiet
    // frames in a row clear the flag.
    if (rmsDb >= VOICE_FLOOR_DBFS) { s.loudRun++; s.quietRun = 0 } else { s.quietRun++; s.loudRun = 0 }
    if (s.loudRun >= MUSIC_ON_FRAMES) s.musicDetected = true
    if (s.quietRun >= MUSIC_ON_FRAMES / 3) s.musicDetected = false
  }

  private fun time(s: State, us: Int, attenDb: Float) {
    s.timesUs[s.frames % WINDOW] = us
    s.frames++
    if (us > s.watchdogUs) s.over++
    if (s.engine != 2 || s.external == 0L) return
    // Studio taking more than the attenuation limit off a voiced frame is suppressing the voice.
    if (s.preRms >= VOICE_FLOOR_DBFS && attenDb * 100 > s.attenLimitCentiDb) s.reason = REASON_STUDIO_SUPPRESS
    s.studioUs[s.studioN % s.studioUs.size] = us
    s.studioN++
    if (s.studioN >= s.studioUs.size) {
      // Recomputed every frame once the ring is full. With 100 slots, the p95 is sorted index 95.
      s.studioP95 = percentile(s.studioUs, s.studioUs.size, 95)
      // Slow is set after suppress, so it wins when both hit on the same frame. Either one stays
      // until nativeRequestReset or nativeAttachExternal clears it.
      if (s.studioP95 > s.p95BudgetUs) s.reason = REASON_STUDIO_SLOW
    }
  }

  private fun percentile(a: IntArray, n: Int, p: Int): Int {
    if (n == 0) return 0
    val sorted = a.copyOf(n).also { it.sort() }
    // The index is n*p/100, capped at n-1; for example, the p50 of 10 values is sorted index 5.
    // The sort runs on a copy, so the input array keeps its order.
    return sorted[min(n - 1, (n * p) / 100)]
  }

  /**
   * Slot 0 is the set engine, 1 the running one, 2 the transition flag, 3 the reason code and 4
   * the rate. dB values go out as hundredths through c, so -6.257 becomes -625. A shorter out gets
   * only a prefix.
   */
  fun nativeStatus(h: Long, out: IntArray) {
    val s = states[h] ?: return
    val v = synchronized(s) {
      // Studio without an attached engine runs as rnnoise and says why.
      val unattached = s.engine == 2 && s.external == 0L
      // Latency, pre-gain and pause attenuation stay 0: frames are processed in place, with no
      // gain stage before NS and no pause gate.
      intArrayOf(s.engine, if (unattached) 1 else s.engine, if (s.transition) 1 else 0,
        if (unattached) REASON_STUDIO_UNAVAILABLE else s.reason, s.rate, 0,
        c(s.agcDb), 0, 0, c(s.agcAppliedDb), 0, if (s.musicDetected) 1 else 0,
        c(s.preRms), c(s.prePeak), c(s.postRms), c(s.postPeak),
        c(if (s.bypass) s.makeupDb else 0f), c(s.singerGainDb), c(s.singerLevelDb))
    }
    v.copyInto(out, 0, 0, min(v.size, out.size))
  }

  private fun c(db: Float): Int = (db * 100).toInt()

  /** Writes only as many slots as [out] holds. */
  fun nativeStats(h: Long, out: IntArray) {
    val s = states[h] ?: return
    val v = synchronized(s) {
      val n = min(s.frames, WINDOW)
      // Slots 0-5 hold the frame count, p50, p95, p99, max time and over-budget count, with
      // underflows in 7, switches in 9 and studio p95 in 10. The rest are 0.
      intArrayOf(s.frames, percentile(s.timesUs, n, 50), percentile(s.timesUs, n, 95),
        percentile(s.timesUs, n, 99), if (n == 0) 0 else s.timesUs.copyOf(n).max(), s.over, 0,
        s.underflows, 0, s.switches, s.studioP95, 0, 0)
    }
    v.copyInto(out, 0, 0, min(v.size, out.size))
  }

  fun nativeResetStats(h: Long) {
    val s = states[h] ?: return
    // The time ring and studioP95 are kept, but with frames at 0 the percentiles read nothing
    // until new frames arrive.
    synchronized(s) { s.frames = 0; s.over = 0; s.underflows = 0; s.switches = 0 }
  }

  fun nativeReasonName(code: Int): String = when (code) {
    REASON_STUDIO_SLOW -> "studio_slow"
    REASON_STUDIO_SUPPRESS -> "studio_suppress"
    REASON_STUDIO_UNAVAILABLE -> "studio_unavailable"
    else -> "none"
  }
}
