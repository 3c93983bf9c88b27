/*
 * Tells whether a LimitConfig has a primary or secondary limit. It also reads either limit from a
 * config that a getter supplies when called; any other type fails the cast.
 */
package app.rules

import app.limits.LimitConfig

object LimitRules {
    @JvmStatic fun hasPrimaryLimit(config: LimitConfig): Boolean = config.primary != null

    @JvmStatic fun hasSecondaryLimit(config: LimitConfig): Boolean = config.secondary != null

    /** The primary limit of the config [getter] reads. */
    @JvmStatic fun primaryLimit(getter: () -> Any?): Any? = (getter() as LimitConfig).primary

    @JvmStatic fun secondaryLimit(getter: () -> Any?): Any? = (getter() as LimitConfig).secondary
}
