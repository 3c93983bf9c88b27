/*
 * RegistrarHolder records keys in the list it was given, and Builder stores entries by id. Putting
 * an id again replaces its value but keeps its first insertion position, and mode stays -1 until
 * setMode is called.
 */
package app.registry

/** Registers the entries a [builder] collects under a key. */
class RegistrarHolder(val builder: Builder, private val registered: MutableList<Any>) {
    fun register(key: Any) {
        registered.add(key)
    }
}

/** Collects entries by id; [mode] says how they are built. */
class Builder {
    var mode = -1
        private set
    val entries = LinkedHashMap<Int, Any>()

    fun setMode(mode: Int) {
        this.mode = mode
    }

    fun put(id: Int, key: Any) {
        entries[id] = key
    }
}

object Keys {
    @JvmField val DEFAULT = Any()
}
