/*
 * Counts frames over budget in a row, and one frame within budget resets the count. With
 * consecutive 3, it trips on the third slow frame and stays tripped while frames stay slow.
 */
package com.weldelix.gravix_cloud.rtc

/** Trips when [consecutive] frames in a row take longer than [budgetNs]. */
class GxNsWatchdog(private val budgetNs: Long, private val consecutive: Int) {
  private var over = 0

  fun onFrame(elapsedNs: Long): Boolean {
    over = if (elapsedNs > budgetNs) over + 1 else 0
    return over >= consecutive
  }
}
