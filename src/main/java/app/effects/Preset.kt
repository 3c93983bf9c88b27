/*
 * Holds a named preset with a value range, an enabled flag, an optional item list and an optional
 * serializable payload; key returns the name.
 */
package app.effects

import java.io.Serializable

class Preset(
    @JvmField val name: String,
    items: List<*>?,
    @JvmField val minValue: Double,
    @JvmField val maxValue: Double,
    @JvmField val enabled: Boolean,
    extra: Serializable?,
) {
    @JvmField val items: List<*>? = items
    @JvmField val extra: Serializable? = extra
    val key: String get() = name
}
