package app.diagnostics

import com.gravix.effects.GfxException

/** Error helpers for look entries. */
object Diagnostics {
    /** Fails under [code] with the entry name followed by [suffix]. */
    fun throwEntryError(file: String, suffix: String, code: String): Nothing = throw GfxException(code, file + suffix)
}
