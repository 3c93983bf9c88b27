/*
 * Replaces a shader's exact leading version line with a defines block; any other first line, even
 * one spaced differently, leaves the source unchanged.
 */
package app.gfx

object ShaderDefines {
    private const val VERSION_LINE = "#version 300 es\n"

    /**
     * Replaces the leading version line of [src] with [defines] (which carries its own version
     * line); a source without that line comes back unchanged.
     */
    fun prependDefines(src: String, defines: String): String =
        if (src.startsWith(VERSION_LINE)) defines + src.substring(VERSION_LINE.length) else src
}
