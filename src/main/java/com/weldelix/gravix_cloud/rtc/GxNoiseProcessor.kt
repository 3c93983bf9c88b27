/*
 * Runs noise suppression, then voice effects and music mixing, on every captured audio frame, by
 * registering itself as an external capture post-processor on the WebRTC plugin's audio processing
 * controller. configure creates one native engine handle, starts a one-second ticker thread and
 * power listeners, and pushes settings. applyDecision then asks GxNsFallback to pick off, rnnoise
 * or studio from the route, power, watchdog and studio latches. The audio thread only writes shape
 * data, counters and latched flags into volatile fields. The ticker reads those, logs edges,
 * re-decides and sends events to the Flutter sink. Studio model loading, benchmarks, pack installs
 * and deferred engine destruction run in order on one serial executor, and engine swaps take the
 * same object monitor as the synchronized decision methods.
 */
package com.weldelix.gravix_cloud.rtc

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.os.SystemClock

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter
import com.cloudwebrtc.webrtc.audio.AudioProcessingController
import com.weldelix.gravix_cloud.music.MusicMixerEngine

import java.io.File
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Capture-side noise suppression processor.
 * Drives the native engine, picks the engine from route, power and latency
 * state, and applies the singer make-up and level gain.
 */
object GxNoiseProcessor : AudioProcessingAdapter.ExternalAudioFrameProcessing {

  private const val TAG = "GravixNS"
  /**
   * The ticker runs about once a second, so a summary is logged every tenth tick. Native stats are
   * reset after each summary, so each one covers roughly the last ten seconds.
   */
  private const val SUMMARY_EVERY_S = 10

  @Volatile private var appContext: Context? = null
  /**
   * Zero means no native engine exists. Every native call checks it first. configure creates it
   * only when it is zero; later configure calls reuse it and only push new settings.
   */
  @Volatile private var handle: Long = 0L
  @Volatile private var controller: AudioProcessingController? = null
  /**
   * Created by startTicker; tick is advanced by onTick and drives the summary cadence.
   */
  private var ticker: Handler? = null
  private var tick = 0

  // procRate stays 0 until a frame shape proves the rate.
  @Volatile private var initRate = 0
  @Volatile private var initChannels = 0
  /**
   * Derived from the frame count through GxNsFrameShape.rateOf. It is passed to nativeProcess and
   * reported in every log line and event.
   */
  @Volatile private var procRate = 0

  // Configuration.
  @Volatile private var mode = "off"
  @Volatile private var requested = 0           // 0 off / 1 rnnoise / 2 studio
  @Volatile private var requestReason = "mode_off"
  @Volatile private var agcOn = true
  @Volatile private var agcOrderName = "ownAfterNs"
  /**
   * configure sets this back to 0 each time, so nativeCreate and nativeSetAgc always receive order
   * 0 whatever agcOrderName holds.
   */
  @Volatile private var agcOrder = 0
  @Volatile private var musicBypassEnabled = true
  @Volatile private var autoMusic = true
  @Volatile private var preferHeadset = false
  @Volatile private var thermalFallback = true
  @Volatile private var saverFallback = true
  /**
   * Kept in nanoseconds: the default 8000 µs becomes 8,000,000 ns. nativeCreate receives it
   * divided back to microseconds.
   */
  @Volatile private var watchdogNs = 8000L * 1000L
  @Volatile private var watchdogConsecutive = 3

  /**
   * Sent to native in hundredths of a dB, so 40.0 becomes 4000.
   */
  @Volatile private var studioAttenLimitDb = 40.0
  @Volatile private var studioP95BudgetUs = 3000
  @Volatile private var studioP95WindowMs = 2000
  @Volatile private var studioLowLatency = false
  @Volatile private var studioModel: GxNsStudio.Model = GxNsStudio.STD
  @Volatile private var studioSource = "auto"
  @Volatile private var studioDownload = "unmeteredIdle"
  @Volatile private var studioPackUrl: String? = null

  // State that feeds applyDecision.
  @Volatile private var route = "unknown"
  @Volatile private var singerMode = false
  @Volatile private var singerSource: Int? = null
  @Volatile private var musicActive = false
  @Volatile private var thermalHot = false
  @Volatile private var batterySaver = false
  @Volatile private var watchdogTripped = false
  @Volatile private var studioSlow = false
  @Volatile private var studioSuppress = false
  @Volatile private var decided = 0
  @Volatile private var decidedReason = "mode_off"
  @Volatile private var studioAttached = false
  @Volatile private var studioEngine: GxNsStudio.Engine? = null
  @Volatile private var studioLoading = false
  /**
   * Counts frames inside nativeProcess so that retire can wait for them before destroying a studio
   * engine.
   */
  private val inFlight = GxNsInFlight()
  // Singer make-up gain last applied.
  @Volatile private var makeupDb = 0f
  @Volatile private var singerLevel = GxSingerLevel()
  @Volatile private var levelMaxDb = 0f

  // Shape proof: logged once per distinct negotiated shape, from the ticker.
  @Volatile private var lastNumFrames = -1
  @Volatile private var lastCap = -1
  @Volatile private var lastBands = -1
  @Volatile private var lastDirect = false
  @Volatile private var shapeReject: String? = "no_frame"
  @Volatile private var shapeSeq = 0      // bumped on every shape change
  /**
   * Read and written only by onTick. A gap against shapeSeq produces exactly one init log and
   * event for the latest shape, however many changes happened in between.
   */
  private var shapeSeqLogged = 0         // ticker logs when these diverge
  @Volatile private var audioTid = 0      // tid process() runs on

  // Watchdog / edges (all logged on the ticker, not the audio thread).
  @Volatile private var watchdog = GxNsWatchdog(watchdogNs, watchdogConsecutive)
  @Volatile private var watchdogLogged = false
  private var lastActive = -1
  private var lastReasonName = ""
  @Volatile private var processErrors = 0
  private var musicDetected = false
  private var musicDetectedSinceMs = 0L
  @Volatile private var musicSinceMs = 0L

  // Process CPU time sampled between summaries.
  private var lastCpuTicks = -1L
  private var lastCpuWallMs = 0L

  // One serial worker for all studio and pack work.
  private val studioExec: ExecutorService =
    Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "GravixNS-studio") }

  @JvmStatic fun createThread(r: Runnable): Thread = Thread(r, "GravixNS-studio")

  // Flutter event sink; events are emitted off the audio thread.
  @Volatile var eventSink: ((Map<String, Any?>) -> Unit)? = null

  // Supplies the WebRTC-side state for the init log line.
  @Volatile var stateReader: (() -> String)? = null

  // Reused snapshot buffers (ticker thread only).
  private val statsBuf = IntArray(13)
  private val statusBuf = IntArray(19)

  // ---------- lifecycle ----------

  /** Music bypass OR singer mode both bypass NS; one source of truth. */
  private fun bypassWanted(): Boolean = (musicBypassEnabled && musicActive) || singerMode

  @Synchronized
  fun configure(ctx: Context?, plugin: FlutterWebRTCPlugin?,
                args: Map<String, Any?>): Map<String, Any?> {
    // Start time, so the install and init log lines report how long configure took.
    val t = SystemClock.elapsedRealtime()
    if (ctx != null) appContext = ctx.applicationContext
    mode = args["mode"] as? String ?: "off"
    requested = GxNsNative.engineOf(args["engine"] as? String)
    requestReason = args["reason"] as? String ?: "mode_$mode"
    agcOn = GxNsAgc.ownOn(requested, args["agcOrder"] as? String)
    agcOrderName = args["agcOrder"] as? String ?: "ownAfterNs"
    agcOrder = 0
    musicBypassEnabled = args["musicBypass"] as? Boolean ?: true
    autoMusic = args["autoMusic"] as? Boolean ?: true
    preferHeadset = args["headsetNs"] == "preferHeadset"
    thermalFallback = args["thermalFallback"] as? Boolean ?: true
    saverFallback = args["batterySaverFallback"] as? Boolean ?: true
    // Arrives in microseconds and is stored in nanoseconds; a missing key gives 8000 µs.
    watchdogNs = ((args["watchdogFrameUs"] as? Number)?.toLong() ?: 8000L) * 1000L
    watchdogConsecutive = (args["watchdogConsecutive"] as? Number)?.toInt() ?: 3
    watchdog = GxNsWatchdog(watchdogNs, watchdogConsecutive)
    watchdogTripped = false
    watchdogLogged = false
    studioAttenLimitDb = (args["studioAttenLimitDb"] as? Number)?.toDouble() ?: 40.0
    studioP95BudgetUs = (args["studioP95BudgetUs"] as? Number)?.toInt() ?: 3000
    studioP95WindowMs = (args["studioP95WindowMs"] as? Number)?.toInt() ?: 2000
    studioLowLatency = args["studioLowLatency"] as? Boolean ?: false
    studioSource = args["studioSource"] as? String ?: "auto"
    studioDownload = args["studioDownload"] as? String ?: "unmeteredIdle"
    studioPackUrl = args["studioPackUrl"] as? String
    studioSlow = false
    studioSuppress = false
    (args["studioModel"] as? String)?.let {
      studioModel = if (it == "ll" && studioLowLatency) GxNsStudio.LL else GxNsStudio.STD
    }
    if (!studioLowLatency) studioModel = GxNsStudio.STD

    // Without the native library, nothing is created or installed, and the reply carries the load
    // error together with the device ABIs.
    if (!GxNsNative.available()) {
      val reason = GxNsNative.loadError ?: "library_missing"
      log("install", 0, "ok=false reason=$reason abi=${Build.SUPPORTED_ABIS.joinToString()}", t)
      return mapOf("ok" to false, "installed" to false, "reason" to reason)
    }
    // Creation happens only on the first configure that asks for an engine. Create-time values
    // such as the watchdog µs and studioP95WindowMs / 10 (2000 gives 200) are not re-sent later.
    if (handle == 0L) {
      // Off mode creates no native engine.
      if (requested == 0) {
        log("install", 0, "skipped mode=$mode", t)
        return mapOf("ok" to true, "installed" to false, "engine" to "off", "route" to route)
      }
      val created = GxNsNative.nativeCreate(
        requested,
        if (agcOn) 1 else 0,
        agcOrder,
        (watchdogNs / 1000L).toInt(),
        studioP95WindowMs / 10,
      )
      if (created == 0L) {
        log("install", 0, "ok=false reason=create_failed", t)
        return mapOf("ok" to false, "installed" to false, "reason" to "create_failed")
      }
      handle = created
      // The ticker and power listeners are started only alongside the first successful native
      // create.
      startTicker()
      watchPower(appContext)
    }
    // Reapplied on every configure, including when the handle already existed.
    GxNsNative.nativeSetAgc(
      handle, agcOn, agcOrder,
    )
    GxNsNative.nativeSetStudioLimits(
      handle, (studioAttenLimitDb * 100).toInt(), studioP95BudgetUs,
    )
    GxNsNative.nativeSetBypass(handle, bypassWanted())
    GxNsNative.nativeSetAutoMusic(handle, autoMusic)
    // Makeup is applied before the decision so that native gains match the current singer and
    // route state when the engine is set.
    applyMakeup("configure")
    applyDecision("configure")
    val installed = installOn(plugin, "configure")
    // Fetch the low-latency pack in the background.
    if ((mode == "auto" || mode == "studio") && studioLowLatency) ensurePack()
    log("init", decided,
      "mode=$mode requested=${GxNsNative.engineName(requested)} reason=$decidedReason " +
      "agc=${if (agcOn) "ownAfterNs" else agcOrderName} " +
      "musicBypass=$musicBypassEnabled autoMusic=$autoMusic headsetNs=${if (preferHeadset) "preferHeadset" else "keepOurs"} " +
      "installed=$installed", t)
    return mapOf(
      "ok" to true, "installed" to installed,
      "engine" to GxNsNative.engineName(decided),
      "reason" to decidedReason, "route" to route, "rate" to procRate,
    )
  }

  /**
   * Registers this processor on the plugin's current audio processing
   * controller. Returns whether we are registered on a live controller.
   */
  @Synchronized
  fun installOn(plugin: FlutterWebRTCPlugin?, where: String): Boolean {
    if (where == "startLocalRecording") {
      // A new capture starts a fresh music window.
      if (handle != 0L) GxNsNative.nativeResetMusic(handle)
    }
    // With no native engine and no voice effects wanted, there is nothing to run, so no
    // registration is made.
    if (handle == 0L && !GxVoiceFx.wanted()) return false
    // A failure to read the controller counts as no controller. The result then only reports
    // whether an earlier registration still exists.
    val newCtrl = runCatching { plugin?.audioProcessingController }.getOrNull()
    if (newCtrl == null) {
      return controller != null
    }
    // Identity check: the same controller needs no re-registration.
    if (controller === newCtrl) return true
    return try {
      // The registration moves from the previous controller to the new one. If either call throws,
      // the result is false and the old controller field is kept.
      controller?.capturePostProcessing?.removeProcessor(this)
      newCtrl.capturePostProcessing.addProcessor(this)
      controller = newCtrl
      // Forces processNoise to treat the next frame as a new shape and log its proof.
      lastNumFrames = -1 // re-prove the shape on the new controller
      log("install", decided, "where=$where controller=${System.identityHashCode(newCtrl)}")
      true
    } catch (e: Throwable) {
      false
    }
  }

  @Synchronized
  fun attachExternalEngine(enginePtr: Long): Int {
    // Returns -1 when no native engine exists, otherwise the native result code. An enginePtr of 0
    // is logged as a detach.
    val h = handle
    if (h == 0L) return -1
    val rc = GxNsNative.nativeAttachExternal(h, enginePtr)
    log("pack", decided, "external=${if (enginePtr == 0L) "detached" else "attached"} rc=$rc")
    return rc
  }

  // ---------- policy edges ----------

  @Synchronized
  internal fun applyDecision(why: String) {
    val h = handle
    if (h == 0L) return
    // Watchdog, thermal, saver, studio-slow and studio-suppress latches all feed one decision,
    // together with the requested engine and route.
    val decision = GxNsFallback.decide(requested, requestReason, watchdogTripped,
      thermalHot, batterySaver, preferHeadset, route, thermalFallback, saverFallback, studioSlow,
      studioSuppress)
    val changed = !(decision.engine == decided && decision.reason == decidedReason)
    val prev = decided
    decided = decision.engine
    decidedReason = decision.reason
    // Studio loading may finish asynchronously, so the native engine can be set to studio before
    // the external studio engine is attached.
    if (decision.engine == 2) ensureStudioAttached() else detachStudio()
    GxNsNative.nativeSetEngine(h, decision.engine)
    // configure's own decision is reported in its init line, so only later decisions log a switch
    // and emit an event.
    if (changed && why != "configure") {
      log("switch", decision.engine,
        "from=${GxNsNative.engineName(prev)} to=${GxNsNative.engineName(decision.engine)} reason=${decision.reason}")
      emit("switch", mapOf(
        "from" to GxNsNative.engineName(prev),
        "to" to GxNsNative.engineName(decision.engine),
      ))
    }
  }

  /** Singer level and fixed make-up apply only while singing without music. */
  @Synchronized
  private fun applyMakeup(why: String) {
    // With singing on the speaker and the level enabled, maxDb is level.maxDb and fixed is
    // builtInMakeupDb. On "wired" with onWired false, maxDb is 0 and fixed is 0. While music is
    // active, both are 0.
    val level = singerLevel
    val singing = singerMode && !musicActive
    val builtIn = route == "speaker" || route == "earpiece" || route == "unknown"
    val routeAllowed = builtIn || (route == "wired" && level.onWired) ||
      (GxNsRoute.isBluetooth(route) && level.onBluetooth)
    val maxDb = if (singing && level.enabled && routeAllowed) level.maxDb else 0f
    val fixed = if (singing && builtIn) level.builtInMakeupDb else 0f
    val h = handle
    // Native values are pushed on every call; only the log line waits for a change.
    if (h != 0L) {
      GxNsNative.nativeSetSingerLevel(h, level.targetDbfs, maxDb, level.riseDbPerS)
      GxNsNative.nativeSetBypassMakeup(h, fixed)
    }
    if (fixed != makeupDb || maxDb != levelMaxDb) {
      makeupDb = fixed
      levelMaxDb = maxDb
      if (h != 0L) {
        log("singerMakeup", decided,
          "levelMax=$maxDb target=${level.targetDbfs} rise=${level.riseDbPerS} fixed=$fixed why=$why " +
          "source=$singerSource route=$route")
      }
    }
  }

  /** Route edge. A change resets the native state once; the next frames
   *  prove the shape on the new device. */
  @Synchronized
  private fun onRoute(next: String, source: String) {
    val prev = route
    // A repeated route is a no-op, so duplicate route reports do not reset the native state.
    if (next == prev) return
    route = next
    val h = handle
    // Without an engine, only the route name is stored; it still counts later in decisions and
    // makeup.
    if (h == 0L) return
    // The native state is reset and the shape proof cleared before re-deciding, because the new
    // device may deliver a different frame shape.
    GxNsNative.nativeRequestReset(h)
    lastNumFrames = -1
    applyDecision("route")
    applyMakeup("route")
    log("routeReset", decided,
      "from=$prev why=$source narrowband=${GxNsRoute.isNarrowband(next)}")
    emit("routeReset", mapOf("from" to prev))
  }

  /** Entering a chatroom moves capture to the Bluetooth SCO route. */
  fun onChatroom(engaged: Boolean) {
    // Leaving the chatroom changes nothing here; the next onRoutes snapshot sets the route.
    if (engaged) onRoute("bt-sco", "chatroom")
  }

  fun onRoutes(snapshot: Map<String, Any?>) {
    val next = GxNsRoute.of(snapshot["current"] as? String, (snapshot["mode"] as? Number)?.toInt())
    onRoute(next, snapshot["reason"] as? String ?: "routes")
  }

  fun onMusic(active: Boolean) {
    // Voice effects are told on every call, before the duplicate check that ends this method.
    GxVoiceFx.onMusic(active)
    if (musicActive == active) return
    musicActive = active
    val now = SystemClock.elapsedRealtime()
    val h = handle
    // The event reports only the music part of the bypass, not singer mode.
    val bypass = musicBypassEnabled && active
    // When music bypass is disabled and singer mode is off, bypassWanted does not depend on music,
    // so nothing needs pushing.
    if (h != 0L && (musicBypassEnabled || singerMode)) {
      GxNsNative.nativeSetBypass(h, bypassWanted())
    }
    applyMakeup("music")
    if (h != 0L) {
      val detail = if (active) {
        // The start time is recorded only while an engine exists, and the off log measures from
        // it.
        musicSinceMs = now
        "on enabled=$musicBypassEnabled"
      } else {
        "off ms=${now - musicSinceMs}"
      }
      log("musicBypass", decided, detail)
      emit("musicBypass", mapOf("musicBypass" to bypass))
    }
  }

  fun setSingerMode(on: Boolean, source: Int? = null, level: GxSingerLevel? = null) {
    // The source is kept only while singer mode is on.
    singerSource = if (on) source else null
    if (level != null) singerLevel = level
    // The mode is unchanged, but the source or level may have changed, so makeup is still
    // recomputed.
    if (singerMode == on) {
      applyMakeup("source")
      return
    }
    singerMode = on
    val h = handle
    if (h != 0L) GxNsNative.nativeSetBypass(h, bypassWanted())
    applyMakeup("singerMode")
    if (h == 0L) return
    log("singerMode", decided, "on=$on bypass=${bypassWanted()} makeupDb=$makeupDb")
    emit("singerMode", mapOf("singerMode" to on))
  }

  // ---------- ticker (off the audio thread) ----------

  private fun startTicker() {
    // Idempotent: a second call keeps the existing ticker thread.
    if (ticker != null) return
    val thread = HandlerThread(TAG)
    thread.start()
    val handler = Handler(thread.looper)
    ticker = handler
    // Each run reposts itself after finishing, so ticks are about 1000 ms apart plus the run time.
    handler.postDelayed(object : Runnable {
      override fun run() {
        onTick()
        handler.postDelayed(this, 1000L)
      }
    }, 1000L)
  }

  /** Shape proof, watchdog and studio latches, edge logs, periodic summary. */
  internal fun onTick() {
    val h = handle
    // Nothing is polled before a native engine exists.
    if (h == 0L) return
    tick++
    if (shapeSeq != shapeSeqLogged) {
      shapeSeqLogged = shapeSeq
      // A null shapeReject means the shape was accepted and frames are processed.
      val verdict = shapeReject?.let { "no reason=$it" } ?: "yes"
      // Failures of the state reader are logged as "unreadable" instead of stopping the tick.
      val webrtc = try { stateReader?.invoke() } catch (e: Throwable) { "unreadable" }
      log("init", decided, "bands=$lastBands frames=$lastNumFrames cap=$lastCap " +
        "direct=$lastDirect initRate=$initRate initCh=$initChannels tid=$audioTid " +
        "process=$verdict webrtc=$webrtc")
      // The extra map overrides emit's eng and reason, so a rejected shape is reported as engine
      // off with reason "shape_<reject>".
      emit("init", shapeReject?.let { mapOf("shapeReject" to it, "eng" to "off", "reason" to "shape_$it") }
        ?: mapOf("shapeReject" to null))
    }
    // Latched watchdog trip: fail over once while on studio.
    if (watchdogTripped && !watchdogLogged) {
      watchdogLogged = true
      if (requested == 2) {
        applyDecision("watchdog")
      } else {
        // rnnoise is already the lightest engine: keep it, but log the overload.
        log("watchdog", decided, "over=${watchdogConsecutive}x>${watchdogNs / 1000}us kept (nothing lighter)")
      }
    }
    GxNsNative.nativeStatus(h, statusBuf)
    // Status slot 1 holds the engine actually running and slot 3 a reason code; 0 means no native
    // reason, so the decided reason is used.
    val activeEngine = statusBuf[1]
    val reasonCode = statusBuf[3]
    val slowReason = if (reasonCode != 0) GxNsNative.nativeReasonName(reasonCode) else decidedReason
    // Native reported studio over its P95 budget: stop using studio.
    if (slowReason == "studio_slow" && !studioSlow && requested == 2) {
      studioSlow = true
      GxNsNative.nativeStats(h, statsBuf)
      log("watchdog", 1,
        "studio_slow p95=${statsBuf[10]}us>budget=${studioP95BudgetUs}us " +
        "window=${studioP95WindowMs}ms model=${studioEngine?.model?.id} -> rnnoise")
      applyDecision("studio_slow")
    }
    // Native reported studio suppressing the voice: stop using studio.
    if (slowReason == "studio_suppress" && !studioSuppress && requested == 2) {
      studioSuppress = true
      log("watchdog", 1,
        "studio_suppress model=${studioEngine?.model?.id} -> rnnoise")
      applyDecision("studio_suppress")
    }
    // Audio-thread edges (engine/reason) logged here.
    if (statusBuf[2] == 0 &&
        (activeEngine != lastActive || slowReason != lastReasonName)) {
      if (lastActive >= 0) {
        log("active", activeEngine, "from=${GxNsNative.engineName(lastActive)} reason=$slowReason")
      }
      lastActive = activeEngine
      lastReasonName = slowReason
    }
    // Edge of the engine's live music classification.
    val detected = statusBuf[11] != 0
    if (detected != musicDetected) {
      val now = SystemClock.elapsedRealtime()
      // The first edge has no earlier timestamp and logs a duration of 0.
      val ms = if (musicDetectedSinceMs > 0) (now - musicDetectedSinceMs) else 0L
      musicDetected = detected
      musicDetectedSinceMs = now
      log("musicDetected", decided,
        "on=$detected ms=$ms agcAppliedDb=${statusBuf[9] / 100.0} preAppliedDb=${statusBuf[8] / 100.0}")
      emit("musicDetected", mapOf("musicDetected" to detected))
    }
    if (tick % SUMMARY_EVERY_S == 0) summary(h)
  }

  private fun processCpuPercent(): Double? {
    return runCatching {
      val stat = File("/proc/self/stat").readText()
      // Skipping past the last ')' plus one space avoids spaces inside the process name. rest[0]
      // is then field 3, so rest[11] and rest[12] are fields 14 and 15.
      val rest = stat.substring(stat.lastIndexOf(')') + 2).split(' ')
      val ticks = rest[11].toLong() + rest[12].toLong() // utime + stime
      val now = SystemClock.elapsedRealtime()
      val prevTicks = lastCpuTicks
      val prevWall = lastCpuWallMs
      lastCpuTicks = ticks; lastCpuWallMs = now
      // 100 ticks per second: one tick is 10 ms.
      if (prevTicks >= 0 && now > prevWall) (ticks - prevTicks) * 10.0 * 100.0 / (now - prevWall)
      else null
    }.getOrNull()
  }

  private fun summary(h: Long) {
    GxNsNative.nativeStats(h, statsBuf)
    // With no frames in the window, nothing is logged and the stats are not reset.
    if (statsBuf[0] == 0) return
    val cpu = processCpuPercent()
    val cpuStr = cpu?.let { " cpu=${"%.1f".format(Locale.US, it)}" } ?: ""
    log("summary", if (lastActive < 0) 0 else lastActive,
      "p50=${statsBuf[1]} p95=${statsBuf[2]} p99=${statsBuf[3]} max=${statsBuf[4]} " +
      "over=${statsBuf[5]}$cpuStr frames=${statsBuf[0]} underflows=${statsBuf[7]} " +
      "switches=${statsBuf[9]} errors=$processErrors music=${musicActive && musicBypassEnabled} " +
      "musicDetected=${musicDetected} " +
      "agcDb=${statusBuf[6] / 100.0} " +
      "preDb=${statusBuf[7] / 100.0} " +
      "agcAppliedDb=${statusBuf[9] / 100.0} " +
      "preAppliedDb=${statusBuf[8] / 100.0} " +
      "pauseAttDb=${statusBuf[10] / 100.0} " +
      "pre=${statusBuf[12] / 100.0}/${statusBuf[13] / 100.0} " +
      "post=${statusBuf[14] / 100.0}/${statusBuf[15] / 100.0} " +
      "singer=$singerMode makeupDb=${statusBuf[16] / 100.0} " +
      "singerGainDb=${statusBuf[17] / 100.0} " +
      "singerLevelDb=${statusBuf[18] / 100.0}")
    emit("summary", mapOf(
      "p50Us" to statsBuf[1], "p95Us" to statsBuf[2], "p99Us" to statsBuf[3],
      "maxUs" to statsBuf[4], "over" to statsBuf[5], "cpu" to cpu,
      "preRmsDb" to statusBuf[12] / 100.0,
      "prePeakDb" to statusBuf[13] / 100.0,
      "postRmsDb" to statusBuf[14] / 100.0,
      "postPeakDb" to statusBuf[15] / 100.0,
      "agcAppliedDb" to statusBuf[9] / 100.0,
      "preGainAppliedDb" to statusBuf[8] / 100.0,
      "makeupDb" to statusBuf[16] / 100.0,
      "singerGainDb" to statusBuf[17] / 100.0,
    ))
    // Resetting here makes each summary's percentiles cover only the frames since the previous
    // summary.
    GxNsNative.nativeResetStats(h) // window period = summary cadence
  }

  private fun log(step: String, eng: Int, detail: String, t0: Long? = null) {
    // Elapsed ms is included only when the caller passed a start time.
    val ms = t0?.let { SystemClock.elapsedRealtime() - it }
    gxNsLine(step, GxNsNative.engineName(eng), route, procRate, ms, detail)
  }

  private fun emit(step: String, extra: Map<String, Any?>) {
    val sink = eventSink ?: return
    val map = HashMap<String, Any?>()
    map["step"] = step
    map["eng"] = GxNsNative.engineName(decided)
    map["reason"] = decidedReason
    map["route"] = route
    map["rate"] = procRate
    // Added last, so caller entries replace the default fields when the keys match.
    map.putAll(extra)
    // Delivery failures are ignored.
    try {
      sink(map)
    } catch (e: Throwable) {
    }
  }

  // ---------- power policy ----------

  private fun watchPower(ctx: Context?) {
    ctx ?: return
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
    // The current saver state is read first, so a failed receiver registration still leaves a
    // valid initial value.
    batterySaver = pm.isPowerSaveMode
    try {
      val filt = IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
      val rcv = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
          val on = pm.isPowerSaveMode
          if (on != batterySaver) {
            batterySaver = on
            log("power", decided, "batterySaver=$on")
            applyDecision("batterySaver")
          }
        }
      }
      // On Android 13 and later, the receiver is registered with the not-exported flag.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ctx.registerReceiver(rcv, filt, Context.RECEIVER_NOT_EXPORTED)
      } else {
        ctx.registerReceiver(rcv, filt)
      }
    } catch (e: Throwable) {
    }
    // Thermal status is hot from MODERATE (2) upwards.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        thermalHot = pm.currentThermalStatus >= 2
        // Callbacks arrive on the main thread, and applyDecision's monitor serializes them with
        // configure and the route edges.
        pm.addThermalStatusListener(ctx.mainExecutor) { status ->
          val hot = status >= 2
          if (hot != thermalHot) {
            thermalHot = hot
            log("power", decided, "thermalStatus=$status hot=$hot")
            applyDecision("thermal")
          }
        }
      } catch (e: Throwable) {
      }
    }
  }

  // ---------- Studio engine (background thread only) ----------

  /** Reattaches the loaded engine, or loads the configured model in the background. */
  private fun ensureStudioAttached() {
    // The handle is not checked here; the only caller, applyDecision, has already returned when it
    // is zero.
    val h = handle
    val ctx = appContext ?: return
    val model = studioModel
    val engine = studioEngine
    // Reused only when the loaded engine matches the configured model; a different model triggers
    // a new load.
    if (engine != null && engine.model == model) {
      if (!studioAttached) {
        val rc = GxNsNative.nativeAttachExternal(h, engine.ptr)
        studioAttached = rc == 0
        log("pack", decided, "attach model=${model.id} rc=$rc reused=true")
      }
    } else if (!studioLoading) {
      studioLoading = true
      studioExec.execute {
        val t = SystemClock.elapsedRealtime()
        try {
          val created = GxNsStudio.create(ctx, model)
          if (created == null) {
            log("pack", decided, "load model=${model.id} ok=false reason=${GxNsStudio.loadError ?: "load_failed"}", t)
            return@execute
          }
          // Swap and retire under the same monitor as the decision paths.
          synchronized(this) {
            val old = studioEngine
            // The old engine is detached from native before retire, so native no longer holds its
            // pointer when it may be destroyed.
            if (old != null && studioAttached) GxNsNative.nativeAttachExternal(handle, 0L)
            studioAttached = false
            if (old != null) {
              retire(old)
            }
            studioEngine = created
            // Attach now unless a config change moved us off studio meanwhile.
            if (decided == 2 && handle != 0L) {
              val rc = GxNsNative.nativeAttachExternal(handle, created.ptr)
              studioAttached = rc == 0
              // The STD model is reported as bundled and any other model as coming from the pack.
              val src = if (model === GxNsStudio.STD) "bundled" else "pack"
              log("pack", decided, "src=$src model=${model.id} sha=ok attach rc=$rc latency=${model.latency}", t)
            }
          }
        } finally {
          studioLoading = false
        }
      }
    }
  }

  private fun detachStudio() {
    // The engine stays loaded, so ensureStudioAttached can reattach it without reloading.
    if (!studioAttached) return
    GxNsNative.nativeAttachExternal(handle, 0L)
    studioAttached = false
    log("pack", decided, "detach model=${studioEngine?.model?.id}")
  }

  /** Destroys an engine once no frame that may still use it is in flight. */
  private fun retire(e: GxNsStudio.Engine) {
    // When the counter is idle or no engine exists, the engine is destroyed at once. Otherwise a
    // task queued behind the current executor work polls every 5 ms, for up to 2000 ms, until the
    // counter advances past the snapshot.
    val snapshot = inFlight.snapshot()
    if (handle != 0L && !GxNsInFlight.idle(snapshot)) {
      studioExec.execute {
        val deadline = SystemClock.elapsedRealtime() + 2000
        while (!inFlight.advancedSince(snapshot) && SystemClock.elapsedRealtime() < deadline) {
          try {
            Thread.sleep(5L)
          } catch (ie: InterruptedException) {
            break
          }
        }
        // If the deadline passes or the wait is interrupted before any advance, the engine is left
        // allocated.
        if (inFlight.advancedSince(snapshot)) {
          GxNsStudio.destroy(e)
        }
      }
      return
    }
    GxNsStudio.destroy(e)
  }

  fun benchmark(context: Context?, budgetUs: Int, reply: (Map<String, Any?>) -> Unit) {
    val app = (context ?: appContext)?.applicationContext
    if (app != null && GxNsStudio.available(app)) {
      studioExec.execute {
        val runs = ArrayList<Map<String, Any?>>()
        var best: Map<String, Any?>? = null
        // LL is tried first, only with low latency on and its pack file present. It wins only if
        // ok, outputOk and its p95 is under budget; a missing p95 counts as Int.MAX_VALUE. With
        // budget 3000, a p95 of 2500 gives one run, while 3500 adds an STD run.
        if (studioLowLatency && GxNsPack.llFile(app) != null) {
          val ll: Map<String, Any?> = GxNsStudio.benchmark(app, GxNsStudio.LL)
          runs.add(ll)
          if (ll["ok"] == true && ll["outputOk"] == true &&
              ((ll["p95Us"] as? Int) ?: Int.MAX_VALUE) < budgetUs) {
            best = ll
          }
        }
        val chosen: Map<String, Any?> = best ?: GxNsStudio.benchmark(app, GxNsStudio.STD).also { runs.add(it) }
        if (chosen["ok"] == true) {
          // This changes only which model the next studio load uses; an attached engine stays as
          // it is.
          studioModel = if (chosen["model"] == "ll") GxNsStudio.LL else GxNsStudio.STD
        }
        for (run in runs) {
          log("bench", decided,
            "model=${run["model"]} ok=${run["ok"]} p50=${run["p50Us"]} p95=${run["p95Us"]} " +
            "max=${run["maxUs"]} outputOk=${run["outputOk"]} parity=${run["paritySnrDb"]} " +
            "inDb=${run["inDb"]} outDb=${run["outDb"]} quietInDb=${run["quietInDb"]} " +
            "quietOutDb=${run["quietOutDb"]} ms=${run["ms"]} reason=${run["reason"]}")
        }
        val result = HashMap<String, Any?>(chosen)
        result["runs"] = runs.size
        // The reply is sent on the studio executor thread.
        reply(result)
      }
      return
    }
    // When studio is unavailable, the reply comes immediately on the caller's thread.
    reply(mapOf("ok" to false, "reason" to (GxNsStudio.loadError ?: "studio_unavailable")))
  }

  // ---------- Dynamic feature pack ----------

  private fun ensurePack() {
    val ctx = appContext ?: return
    if (!GxNsStudio.available(ctx)) return // no module -> nothing to pull
    // Config values are copied before queueing, so a later configure does not change this job.
    val source = studioSource
    val download = studioDownload
    val packUrl = studioPackUrl
    studioExec.execute { installPack(ctx, source, download, packUrl) }
  }

  private fun installPack(ctx: Context, source: String, download: String, packUrl: String?) {
    val t = SystemClock.elapsedRealtime()
    // Exceptions become an "error: ..." status string, so the pack line is always logged.
    val llStatus = runCatching { GxNsPack.ensure(ctx, source, download, packUrl) }.getOrElse { "error: $it" }
    val play = GxNsPack.isPlayInstall(ctx)
    log("pack", decided, "ll=$llStatus src=$source download=$download play=$play", t)
  }

  private fun studioFacts(ctx: Context?): Map<String, Any?> {
    if (ctx == null) return mapOf("studioAvailable" to false)
    val available = GxNsStudio.available(ctx)
    val model = if (available) GxNsStudio.bestModel(ctx) else null
    val reason = if (available) null else GxNsStudio.loadError
    return mapOf(
      "studioAvailable" to available,
      "studioReason" to reason,
      "studioModel" to model?.id,
      "studioSha" to model?.sha256,
      "studioRuntime" to "ort-1.31.0",
    )
  }

  // ---------- generic MethodChannel methods ----------

  fun deviceFacts(ctx: Context?): Map<String, Any?> {
    val am = ctx?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    // With no ActivityManager the info stays zeroed, and ramMb is reported as null.
    val memInfo = ActivityManager.MemoryInfo().also { am?.getMemoryInfo(it) }
    return mapOf(
      "model" to Build.MODEL,
      "manufacturer" to Build.MANUFACTURER,
      "soc" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL else null,
      "osVersion" to Build.VERSION.RELEASE,
      "abi" to Build.SUPPORTED_ABIS.firstOrNull(),
      "ramMb" to if (memInfo.totalMem > 0) (memInfo.totalMem / (1024 * 1024)).toInt() else null,
      "isLowRamDevice" to am?.isLowRamDevice,
      "mediaPerformanceClass" to
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.VERSION.MEDIA_PERFORMANCE_CLASS else 0,
      "cpuMaxFreqMhz" to cpuMaxFreqMhz(),
      "osBuild" to Build.FINGERPRINT,
    ) + studioFacts(ctx)
  }

  private fun cpuMaxFreqMhz(): Int? = runCatching {
    // Only cpuN directories count. cpuinfo_max_freq is in kHz, so 2841600 becomes 2841 MHz.
    // Unreadable cores are skipped; with none readable, the result is null.
    val cpus = File("/sys/devices/system/cpu").listFiles()
      ?.filter { it.name.matches(Regex("cpu\\d+")) } ?: return@runCatching null
    cpus.mapNotNull { dir ->
      File(dir, "cpufreq/cpuinfo_max_freq").takeIf { it.canRead() }
        ?.readText()?.trim()?.toLongOrNull()
    }.maxOrNull()?.let { (it / 1000L).toInt() }
  }.getOrNull()

  fun stats(): Map<String, Any?>? {
    val h = handle
    if (h == 0L) return null
    // Fresh arrays here, so this caller does not write into the ticker's reused buffers.
    val stats = IntArray(10)
    val status = IntArray(19)
    GxNsNative.nativeStats(h, stats)
    GxNsNative.nativeStatus(h, status)
    val reasonCode = status[3]
    return mapOf(
      "frames" to stats[0],
      "p50Us" to stats[1],
      "p95Us" to stats[2],
      "p99Us" to stats[3],
      "maxUs" to stats[4],
      "over" to stats[5],
      "underflows" to stats[7],
      "switches" to stats[9],
      "eng" to GxNsNative.engineName(status[1]),
      "requested" to GxNsNative.engineName(status[0]),
      "reason" to if (reasonCode != 0) GxNsNative.nativeReasonName(reasonCode) else decidedReason,
      "route" to route,
      "rate" to status[4],
      "latencySamples" to status[5],
      "agcGainDb" to status[6] / 100.0,
      "preGainDb" to status[7] / 100.0,
      "agcAppliedDb" to status[9] / 100.0,
      "preGainAppliedDb" to status[8] / 100.0,
      "pauseAttDb" to status[10] / 100.0,
      "musicDetected" to (status[11] != 0),
      "preRmsDb" to status[12] / 100.0,
      "prePeakDb" to status[13] / 100.0,
      "postRmsDb" to status[14] / 100.0,
      "postPeakDb" to status[15] / 100.0,
      "makeupDb" to status[16] / 100.0,
      "singerGainDb" to status[17] / 100.0,
      "singerLevelDb" to status[18] / 100.0,
      "singerMode" to singerMode,
      "musicBypass" to (musicActive && musicBypassEnabled),
      "installed" to (controller != null),
      "shapeReject" to shapeReject,
      "studioModel" to studioEngine?.model?.id,
      "studioAttached" to studioAttached,
    )
  }

  // ---------- audio seam ----------

  override fun initialize(sampleRateHz: Int, numChannels: Int) {
    initRate = sampleRateHz
    initChannels = numChannels
    // Rate/channel change invalidates the shape proof.
    lastNumFrames = -1
    if (handle != 0L) GxNsNative.nativeResetMusic(handle)
  }

  override fun reset(newRate: Int) {
    initRate = newRate
    lastNumFrames = -1 // re-prove the shape
    // Any rate change also restarts the native music window.
    if (handle != 0L) GxNsNative.nativeResetMusic(handle)
  }

  /**
   * All three stages work in place on the same buffer. The later two run even when no native
   * engine exists.
   */
  override fun process(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
    processNoise(numBands, numFrames, buffer)
    GxVoiceFx.process(buffer, numFrames, initChannels)
    MusicMixerEngine.onPostProcess(buffer, numFrames, initChannels)
  }

  private fun processNoise(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
    val h = handle
    if (h == 0L) return
    val cap = buffer.capacity()
    // Any change in frame count, capacity or band count counts as a new shape, and the ticker logs
    // it once.
    if (numFrames != lastNumFrames || cap != lastCap || numBands != lastBands) {
      lastNumFrames = numFrames
      lastCap = cap
      lastBands = numBands
      lastDirect = buffer.isDirect
      // Unknown frame count: no rate.
      procRate = GxNsFrameShape.rateOf(numFrames) ?: 0
      // A null result accepts the shape; any reason string makes frames pass through unprocessed.
      shapeReject = GxNsFrameShape.reject(numFrames, cap, lastDirect, initChannels)
      audioTid = android.os.Process.myTid()
      shapeSeq++
      if (procRate > 0) GxCaptureDump.start(appContext, procRate)
    }
    GxCaptureDump.onPre(buffer, numFrames)
    // Rejected shape: frames pass through unchanged.
    if (shapeReject != null) {
      GxCaptureDump.onPost(buffer, numFrames, false)
      return
    }
    val t0 = System.nanoTime()
    inFlight.enter() // studio teardown waits for every started frame
    try {
      // A nonzero native result is counted in errors, and the frame continues on to the later
      // stages.
      if (GxNsNative.nativeProcess(h, buffer, numFrames, procRate) != 0) processErrors++
    } finally {
      inFlight.exit()
    }
    GxCaptureDump.onPost(buffer, numFrames, true)
    // Trip latches here; the ticker logs and re-decides.
    if (watchdog.onFrame(System.nanoTime() - t0)) {
      watchdogTripped = true
      if (requested == 2) GxNsNative.nativeSetEngine(h, 1)
    }
  }

}
