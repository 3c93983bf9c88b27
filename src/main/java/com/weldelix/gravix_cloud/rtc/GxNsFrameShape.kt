/*
 * Checks a capture frame before in-place processing. Its length must be one 10 ms block at a known
 * rate, held in a direct buffer of exactly that many float32 samples.
 */
package com.weldelix.gravix_cloud.rtc

/** Accepts only 10 ms direct float32 mono frames at a known rate. */
object GxNsFrameShape {
  fun rateOf(numFrames: Int): Int? = when (numFrames) {
    160 -> 16000
    320 -> 32000
    441 -> 44100
    480 -> 48000
    else -> null
  }

  /** Null when the frame can be processed in place, else a short reason. Channels 0 means
   *  WebRTC never called initialize, which flutter_webrtc skips; it is taken as mono. */
  fun reject(numFrames: Int, capacity: Int, direct: Boolean, channels: Int): String? = when {
    !direct -> "heap"
    rateOf(numFrames) == null -> "frames"
    // Each float32 sample takes four bytes, so 480 frames need a capacity of exactly 1920. A
    // larger buffer is rejected as well.
    capacity != numFrames * 4 -> "capacity"
    channels > 1 -> "channels"
    else -> null
  }
}
