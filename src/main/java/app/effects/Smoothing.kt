package app.effects

import android.content.Context
import app.gfx.loader.GfxLoader
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/** Scales the offset of [a] from [b] by [t] and adds [base]. */
internal fun lerp(a: Float, b: Float, t: Float, base: Float): Float = (a - b) * t + base

/** Loads a built-in preset by id from the `presets/<id>.gfx` asset; an unreadable asset yields an `E_UNKNOWN_PRESET` error. */
internal fun loadBuiltInPreset(context: Context, id: String?): FaceMeshUtils {
    val raw = try {
        context.assets.open("presets/$id.gfx").use { it.readBytes() }
    } catch (e: IOException) {
        // A missing or unreadable asset returns the coded error instead of throwing.
        return CodedError("E_UNKNOWN_PRESET", "no built-in preset named \"$id\"")
    }
    return GfxLoader.loadFromBytes(context, raw)
}

/**
 * Reads the `order` array and `default` string from presets/index.json; a missing key throws
 * JSONException.
 */
internal fun loadPresetIndex(context: Context): PresetIndex {
    val json = context.assets.open("presets/index.json").bufferedReader().use { it.readText() }
    val o = JSONObject(json)
    val order = o.getJSONArray("order")
    return PresetIndex(o.getString("default"),
        List(order.length()) { i -> order.getString(i) })
}

/**
 * Copies each element with getString, keeping order and length.
 */
internal fun JSONArray.toStringList(): ArrayList<String> {
    val length = length()
    val list = ArrayList<String>(length)
    for (i in 0 until length) {
        list.add(getString(i))
    }
    return list
}

/** The built-in looks of presets/index.json: the [defaultPreset] and the listing [order]. */
class PresetIndex(val defaultPreset: String, val order: List<String>)

/** Built-in looks and the blend helper, for callers outside this file. */
object PresetLoader {
    fun loadBuiltInPreset(context: Context, id: String?): FaceMeshUtils = app.effects.loadBuiltInPreset(context, id)

    fun loadPresetIndex(context: Context): PresetIndex = app.effects.loadPresetIndex(context)

    fun lerp(a: Float, b: Float, t: Float, v: Float): Float = app.effects.lerp(a, b, t, v)
}
