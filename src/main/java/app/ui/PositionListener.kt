/*
 * A single-method callback taking an integer position, usable as a Kotlin or Java lambda.
 */
package app.ui

fun interface PositionListener {
    fun onPosition(position: Int)
}
