/*
 * Plain limit holders: LimitStore keeps one LimitConfig per scope name, and a later put replaces
 * the earlier one.
 */
package app.limits

/** Optional primary and secondary limits; null means none. */
class LimitConfig(val primary: Long?, val secondary: Long?)

/** Where limits were stored, by scope name. */
class LimitStore {
    val byScope = HashMap<String, LimitConfig>()
}
