/*
 * Reduces a flutter_webrtc device name and an audio mode to a route token that fallback and
 * processing decisions compare against.
 */
package com.weldelix.gravix_cloud.rtc

/** Route tokens from flutter_webrtc's device names; Bluetooth in communication mode is SCO. */
object GxNsRoute {
  private const val MODE_IN_COMMUNICATION = 3

  /**
   * "bluetooth" becomes bt-sco only when mode equals MODE_IN_COMMUNICATION. Any other or null mode
   * gives bt-a2dp, and unknown names give "unknown".
   */
  fun of(current: String?, mode: Int?): String = when (current) {
    "speaker" -> "speaker"
    "earpiece" -> "earpiece"
    "headset", "wired" -> "wired"
    "bluetooth" -> if (mode == MODE_IN_COMMUNICATION) "bt-sco" else "bt-a2dp"
    else -> "unknown"
  }

  fun isBluetooth(route: String): Boolean = route.startsWith("bt-")

  /** SCO carries 8/16 kHz voice only. */
  fun isNarrowband(route: String): Boolean = route == "bt-sco"
}
