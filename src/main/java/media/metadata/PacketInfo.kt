package media.metadata

/** A container metadata entry: key, raw value, locale indicator and type indicator (23 = float32). */
class PacketInfo(val key: String, val value: ByteArray, val localeIndicator: Int, val typeIndicator: Int)
