/*
 * Directory-listing filter that accepts a name only when it ends in .meta, matched
 * case-sensitively.
 */
package app.effects

import java.io.File
import java.io.FilenameFilter

/** Lists the `.meta` sidecars of the look cache (one per cached `.gfx`). */
class GfxFileFilter : FilenameFilter {
    override fun accept(dir: File, name: String): Boolean = name.endsWith(".meta")
}
