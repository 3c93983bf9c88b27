/*
 * Chooses a LUT bitmap for the session from an asset name, raw image bytes or neither, stores it
 * with its name in the CameraState, and returns the plugin's current look values. A name wins when
 * both a name and bytes are given.
 */
package app.camera2

import android.graphics.BitmapFactory
import app.effects.BeautyParamMapper
import java.io.IOException

/**
 * Sets the session LUT: a built-in one by [name] (asset `luts/<name>.png`), one decoded from
 * [bytes], or, with neither, none at all. Returns the session's warnings.
 */
class ResourceLoader(
    val name: String?,
    val state: CameraState,
    val bytes: ByteArray?,
    val plugin: EffectsPlugin,
    val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        when {
            name != null -> {
                // A missing asset (IOException) and a stream BitmapFactory cannot decode both give
                // null, so both end in E_NOT_FOUND.
                val bitmap = try {
                    plugin.appContext.assets.open("luts/$name.png").use { BitmapFactory.decodeStream(it) }
                } catch (e: IOException) {
                    null
                } ?: throw CodedException("E_NOT_FOUND", "no built-in LUT named \"$name\"")
                state.lutBitmap = bitmap
                state.lutName = name
            }
            bytes != null -> {
                state.lutBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: throw CodedException("E_ARGS", "LUT bytes are not an image")
                // Bytes have no built-in name, so any earlier name is cleared.
                state.lutName = null
            }
            else -> {
                // The sentinel makes composeLook drop the base look's LUT too.
                state.lutBitmap = BeautyParamMapper.placeholderBitmap
                state.lutName = null
            }
        }
        return plugin.currentLookValues(state)
    }
}
