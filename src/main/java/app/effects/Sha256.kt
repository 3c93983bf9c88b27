package app.effects

import java.security.MessageDigest

/** SHA-256 of [bytes] in lowercase hex. */
fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
