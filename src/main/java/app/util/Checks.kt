/*
 * Throws IllegalStateException, with or without a message, when the expression is false; when it
 * is true, returns quietly.
 */
package app.util

object Checks {
    @JvmStatic
    fun checkState(expression: Boolean) {
        if (!expression) throw IllegalStateException()
    }

    @JvmStatic
    fun checkState(expression: Boolean, message: String) {
        if (!expression) throw IllegalStateException(message)
    }
}
