package app.effects

/** Per-byte hex formatter — bytes to "%02x" strings. */
val HexFormatter: (Number) -> Any? = { b -> b.toByte().toInt().and(0xFF).let { "%02x".format(it) } }
