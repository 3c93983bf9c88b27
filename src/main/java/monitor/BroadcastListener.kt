/*
 * Single callback fired when a watched broadcast arrives.
 */
package monitor

/** Told when the broadcast it watches arrives. */
interface BroadcastListener {
    fun onBroadcast()
}
