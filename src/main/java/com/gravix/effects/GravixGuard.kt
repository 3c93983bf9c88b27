package com.gravix.effects

import android.content.Context

/** Reads a bundled asset the effects need (e.g. the watermark). */
object GravixGuard {
    fun bytes(context: Context, path: String): ByteArray = context.assets.open(path).use { it.readBytes() }
}
