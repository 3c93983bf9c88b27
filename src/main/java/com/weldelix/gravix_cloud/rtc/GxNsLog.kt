/*
 * Writes an info line tagged GravixNS. The " ms=" part appears only when ms is non-null.
 */
package com.weldelix.gravix_cloud.rtc

import android.util.Log

/** One log line per NS step; logging never throws into the caller. */
fun gxNsLine(step: String, eng: String, route: String, rate: Int, ms: Long?, detail: String) {
  runCatching {
    Log.i("GravixNS", "[$step] eng=$eng route=$route rate=$rate${ms?.let { " ms=$it" } ?: ""} $detail")
  }
}
