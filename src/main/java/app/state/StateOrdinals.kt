/*
 * Lets Java read an enum state as an int, where the first constant gives 0.
 */
package app.state

object StateOrdinals {
    /** Ordinal of an enum state; -1 for none. */
    @JvmStatic
    fun ordinal(state: Enum<*>?): Int = state?.ordinal ?: -1
}
