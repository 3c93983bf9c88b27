/*
 * Runs a job on the plugin's look cache as a callable returning Any. The cache's lock is held for
 * the whole job, so clearing and measuring never run against each other.
 */
package app.camera2

import app.effects.LookLoader

internal class CacheTask(val owner: GravixEffectsPlugin, val kind: Int) : () -> Any {

    // Kind 0 clears the cache; any other kind returns the total size of its entries.
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                val cache = LookLoader.getCache(owner.appContext)
                synchronized(cache.lock) {
                    // A null listFiles result counts as an empty directory, so nothing is deleted
                    // and true is still returned.
                    for (f in cache.cacheDir.listFiles() ?: emptyArray()) f.delete()
                }
                return true
            }
            else -> {
                val cache = LookLoader.getCache(owner.appContext)
                synchronized(cache.lock) {
                    var sum = 0L
                    for (e in cache.listCacheEntries()) sum += e.size
                    return sum
                }
            }
        }
    }
}
