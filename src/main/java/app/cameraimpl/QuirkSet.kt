/*
 * Returns the first quirk in list order that is an instance of the requested type, or null.
 */
package app.cameraimpl

/** The device quirks in force, looked up by type. */
class QuirkSet(private val quirks: List<Any>) {
    fun <T> get(type: Class<T>): T? = quirks.firstOrNull { type.isInstance(it) }?.let { type.cast(it) }
}
