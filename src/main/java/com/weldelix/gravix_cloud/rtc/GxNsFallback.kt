/*
 * Maps the requested engine (0 off, 1 rnnoise, 2 studio) and the current conditions to the engine
 * that runs, plus a reason string. Checks run in a fixed order, and the first one that holds
 * supplies the reason.
 */
package com.weldelix.gravix_cloud.rtc

/** Picks the engine actually run: studio falls back to rnnoise when it can't run, under load, heat,
 *  saver or a studio fault; a headset's own NS replaces ours when preferred. */
object GxNsFallback {
  data class Decision(val engine: Int, val reason: String)

  fun decide(requested: Int, requestReason: String, watchdogTripped: Boolean, thermalHot: Boolean,
             batterySaver: Boolean, preferHeadset: Boolean, route: String, thermalFallback: Boolean,
             saverFallback: Boolean, studioSlow: Boolean, studioSuppress: Boolean): Decision {
    if (requested == 0) return Decision(0, requestReason)
    /**
     * A headset route wins even over a studio request: preferHeadset with a wired or any "bt-"
     * route turns our NS off.
     */
    if (preferHeadset && (route == "wired" || GxNsRoute.isBluetooth(route))) return Decision(0, "headset_ns")
    if (requested == 2) {
      // When several conditions hold, the first listed wins. For example, a tripped watchdog and a
      // hot device together give "watchdog", not "thermal".
      when {
        watchdogTripped -> return Decision(1, "watchdog")
        thermalFallback && thermalHot -> return Decision(1, "thermal")
        saverFallback && batterySaver -> return Decision(1, "battery_saver")
        studioSlow -> return Decision(1, "studio_slow")
        studioSuppress -> return Decision(1, "studio_suppress")
        // Decided here, so the configure reply, events and stats all name the engine that runs.
        !GxNsStudio.available() -> return Decision(1, "studio_unavailable")
      }
    }
    /**
     * An rnnoise request, or a studio request that meets no fallback condition, passes through
     * with the caller's reason.
     */
    return Decision(requested, requestReason)
  }
}
