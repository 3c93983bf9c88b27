/*
 * The four pack states; PackReady and PackNotInstalled are singletons, so they can be checked by
 * identity or with is.
 */
package app.packs

/** State of the downloadable effects pack, pushed to Dart as `onPackState`. */
sealed class PackState

class PackDownloading(val progress: Float, val bytesDone: Long, val bytesTotal: Long) : PackState()

class PackFailed(val code: String, val message: String) : PackState()

object PackReady : PackState()

object PackNotInstalled : PackState()
