/*
 * A single-method interface, so a lambda can serve as the release callback.
 */
package app.loader

/** Told when its loader has been released. */
fun interface LoaderListener {
    fun onLoaderReleased()
}
