/*
 * Two process-wide slots; @Volatile makes a write on one thread visible to others, with no
 * locking.
 */
package app.effects

import app.reader.ReaderFunction

/** Process-wide hook chain and pack reader. */
object EffectsHooks {
    @Volatile var chain: Any? = null
    @Volatile var reader: ReaderFunction? = null
}
