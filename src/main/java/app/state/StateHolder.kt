/*
 * A single untyped slot; callers cast target back to what they stored.
 */
package app.state

/** Mutable holder of a player-side object (a ValueBox of the position listener for TaskRunnable 5). */
class StateHolder {
    var target: Any? = null
}
