/*
 * Wraps one read of a PrefsMigrator as a function: kind 0 casts prefs and reads d, which throws if
 * prefs is another type; kind 1 returns entries; every other kind returns cipher.
 */
package app.limits

import androidx.recyclerview.widget.c_2
import app.effects.PrefsMigrator

/**
 * Reads one of a limits migrator's values: 0 the current config held in its c_2 slot, 1 its
 * [LimitStore], 2 its scope.
 */
class LimitGetter(private val owner: PrefsMigrator, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> (owner.prefs as c_2).d
        1 -> owner.entries
        else -> owner.cipher
    }
}
