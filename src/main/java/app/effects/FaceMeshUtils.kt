/*
 * Offers two static helpers that Java can call through JvmStatic. formatString hands its work to
 * Errors.formatString. readAssetText reads a whole asset as text, and use closes the stream even
 * when reading throws.
 */
package app.effects

import android.content.Context

/** A look source or a look result: the payloads (bytes, file, asset, preset, url), a loaded look, or an error. */
abstract class FaceMeshUtils {
    companion object {
        /** [format] filled with the first [level] of [args] (perf report lines). */
        @JvmStatic
        fun formatString(level: Int, format: String, args: Array<Any?>): String = Errors.formatString(level, format, args)

        /** Text of an asset file, e.g. a shader source. */
        @JvmStatic
        fun readAssetText(context: Context, path: String): String =
            context.assets.open(path).bufferedReader().use { it.readText() }
    }
}
