/*
 * Own AGC is on only for a nonzero request whose agcOrder is null or "ownAfterNs".
 */
package com.weldelix.gravix_cloud.rtc

/** Own AGC runs after NS, and only while NS is requested. */
object GxNsAgc {
  fun ownOn(requested: Int, agcOrder: String?): Boolean =
    requested != 0 && (agcOrder == null || agcOrder == "ownAfterNs")
}
