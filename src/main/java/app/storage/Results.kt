package app.storage

object Results {
    /** A failed authentication result arrives as its exception; it is thrown here. */
    @JvmStatic
    fun requireSuccess(o: Any?) {
        if (o is Throwable) throw o
    }
}
