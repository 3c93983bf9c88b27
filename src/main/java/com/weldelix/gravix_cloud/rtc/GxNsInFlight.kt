/*
 * Lets another thread tell whether a native call is running and whether it has finished since.
 * Both enter and exit bump the same counter, so the parity of a snapshot shows in-flight and any
 * later increase shows progress.
 */
package com.weldelix.gravix_cloud.rtc

import java.util.concurrent.atomic.AtomicLong

/** Counts frames entering and leaving native processing: the value is odd while one is in flight. */
class GxNsInFlight {
  private val seq = AtomicLong(0)

  fun enter() { seq.incrementAndGet() }

  fun exit() { seq.incrementAndGet() }

  fun snapshot(): Long = seq.get()

  /** The frame in flight at [s] has left since. */
  fun advancedSince(s: Long): Boolean = seq.get() > s

  companion object {
    /**
     * For example, snapshot 5 is odd, so a frame is in flight. Once the counter reads 6 or more,
     * that frame has left.
     */
    fun idle(s: Long): Boolean = s % 2 == 0L
  }
}
