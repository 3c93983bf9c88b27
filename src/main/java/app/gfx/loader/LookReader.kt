/*
 * Turns a look that arrives as a stream, a file or a byte array into either a ModelPayload
 * wrapping the runtime EffectConfig or a CodedError. All three entry points apply the byte cap
 * from EffectConfig.lock and end in fromBytes. fromBytes parses through ConfigValidator and passes
 * the parsed look to convert. convert maps each manifest section onto its runtime type, using f to
 * fill missing keys with defaults, and decodes every embedded image up front. Exceptions from
 * parsing or converting are caught and returned as a CodedError, so callers get a result value,
 * not a throw.
 */
package app.gfx.loader

import android.content.Context
import android.graphics.BitmapFactory
import app.effects.CodedError
import app.effects.ColorGrade
import app.effects.ConfigValidator
import app.effects.EdgeParams
import app.effects.EffectConfig
import app.effects.EffectParams
import app.effects.Exposure
import app.effects.FaceMeshUtils
import app.effects.FeatureTuning
import app.effects.FilterSettings
import app.effects.ImageSlice
import app.effects.LayerMaps
import app.effects.ModelPayload
import app.effects.MoodParams
import app.effects.ParsedLook
import app.effects.PngDecoder
import app.effects.SfxParams
import app.effects.StickerConfig
import app.effects.numbers
import app.effects.reveal
import app.effects.strings
import app.effects.vectors
import com.gravix.effects.GfxException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

/** Reads a .gfx look (validated by ConfigValidator) into the runtime [EffectConfig]. */
internal object LookReader {
    /**
     * Copies the stream in 16 KiB chunks and stops as soon as the copy passes the cap, so at most
     * one chunk beyond the cap is buffered; the stream is not closed here.
     */
    fun fromStream(context: Context, input: InputStream): FaceMeshUtils {
        val cap = EffectConfig.lock.maxLookBytes(context)
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            out.write(buffer, 0, read)
            // The length of a stream is not known in advance, so the cap is enforced while copying.
            if (out.size() > cap) return CodedError("E_TOO_LARGE", "look is larger than the $cap-byte cap")
        }
        return fromBytes(context, out.toByteArray())
    }

    fun fromFile(context: Context, file: File): FaceMeshUtils {
        // The same answer applyLook and lookInfo give for a missing file.
        if (!file.isFile) return CodedError("E_NOT_FOUND", "no such look: ${file.path}")
        val cap = EffectConfig.lock.maxLookBytes(context)
        // The size comes from the file length before any byte is read, so an oversized file is
        // never loaded into memory.
        if (file.length() > cap) return CodedError("E_TOO_LARGE", "file is ${file.length()} bytes, cap $cap")
        return fromBytes(context, file.readBytes())
    }

    fun fromBytes(context: Context, bytes: ByteArray): FaceMeshUtils {
        val cap = EffectConfig.lock.maxLookBytes(context)
        // Checked again here because callers may pass bytes directly; a look exactly cap bytes
        // long is accepted, and one byte more is refused.
        if (bytes.size > cap) return CodedError("E_TOO_LARGE", "file is ${bytes.size} bytes, cap $cap")
        return try {
            ModelPayload(convert(context, ConfigValidator.parseManifest(bytes, EffectConfig.lock.parseOptions(context))))
        } catch (e: GfxException) {
            // A GfxException keeps its own code, and when it carries no message the code doubles
            // as the message.
            CodedError(e.code, e.message ?: e.code)
        } catch (e: Exception) {
            // Anything else becomes E_INTERNAL with the exception's class name, for example a
            // manifest file missing from the look or a colour array shorter than three in convert.
            CodedError("E_INTERNAL", "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * Manifest numbers are Doubles; a missing key yields the given default, otherwise the value
     * narrowed to Float.
     */
    private fun f(map: Map<String, Double>, key: String, default: Float) = map[key]?.toFloat() ?: default

    /**
     * Premultiplies the decoded PNG and builds its full mip chain, the form every layer, sticker
     * frame and particle cell ends up in.
     */
    private fun mips(png: ByteArray): List<ImageSlice> = PngDecoder.decode(png, 4096).premultiplyAlpha().buildMipChain()

    private fun convert(context: Context, look: ParsedLook): EffectConfig {
        val m = look.manifest
        val t = m.tone
        val eye = m.regionColors["eyeTintColor"]
        // Arguments are positional, so their order must match ColorGrade's constructor; every
        // value defaults to 0 except lutIntensity, which defaults to 1.
        val tone = ColorGrade(
            f(t, "smoothness", 0f), f(t, "brightness", 0f), f(t, "redness", 0f), f(t, "whiten", 0f), f(t, "vibrance", 0f),
            f(t, "temp", 0f), f(t, "tint", 0f), f(t, "sharpen", 0f), f(t, "temporal", 0f), f(t, "lutIntensity", 1f),
            f(t, "globalTone", 0f), f(t, "blemish", 0f), f(t, "meshMask", 0f), f(t, "wrinkle", 0f), f(t, "eyeBag", 0f),
            f(t, "browContrast", 0f), f(t, "clarity", 0f), f(t, "foundation", 0f), f(t, "catchLight", 0f),
            f(t, "eyeColor", 0f), f(t, "bgDenoise", 0f), f(t, "spotRemove", 0f), f(t, "detailSmooth", 0f),
        )
        // Colour entries are read as R, G, B from indices 0 to 2, here and for the lip and blush
        // colours below; a shorter array throws.
        if (eye != null) { tone.eyeTintR = eye[0].toFloat(); tone.eyeTintG = eye[1].toFloat(); tone.eyeTintB = eye[2].toFloat() }
        val r = m.reshape
        val reshape = FeatureTuning(
            f(r, "faceSlim", 0f), f(r, "bigEyes", 0f), f(r, "chin", 0f), f(r, "jawV", 0f), f(r, "forehead", 0f), f(r, "nose", 0f),
            f(r, "eyeDistance", 0f), f(r, "eyeTilt", 0f), f(r, "eyeHeight", 0f), f(r, "eyePosition", 0f), f(r, "browHeight", 0f),
            f(r, "browTilt", 0f), f(r, "noseLength", 0f), f(r, "noseTip", 0f), f(r, "noseBridge", 0f), f(r, "mouthWidth", 0f),
            f(r, "lipFullness", 0f), f(r, "smileLift", 0f), f(r, "mouthPosition", 0f), f(r, "cheekbones", 0f),
            f(r, "jawWidth", 0f), f(r, "chinWidth", 0f),
        )
        val g = m.region
        val region = Exposure(f(g, "teeth", 0f), f(g, "lipTint", 0f), f(g, "blush", 0f), f(g, "underEye", 0f), f(g, "eyeBright", 0f))
        m.regionColors["lipTintColor"]?.let { region.lipTintR = it[0].toFloat(); region.lipTintG = it[1].toFloat(); region.lipTintB = it[2].toFloat() }
        m.regionColors["blushColor"]?.let { region.blushR = it[0].toFloat(); region.blushG = it[1].toFloat(); region.blushB = it[2].toFloat() }
        // An embedded LUT takes precedence, and a built-in asset is tried only without one; any
        // other source, or a failed asset load, leaves the bitmap null.
        val lut = look.lut
        // A built-in LUT is the app's asset, as setLut {name} loads it.
        val lutBitmap = lut?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } ?: if (m.lutSource != "builtin") null
            else runCatching { context.assets.open("luts/${m.lutName}.png").use { BitmapFactory.decodeStream(it) } }.getOrNull()
        // Layers, stickers and particle atlases are decoded once here, premultiplied, with their mip chains.
        val layers = m.layers.map { it to mips(look.layers.getValue(it.file)) }
        // As with layers, getValue throws when the manifest names a file the look lacks; a sticker
        // without a sheet becomes a single frame.
        val stickers = m.stickers.map { s ->
            val image = PngDecoder.decode(look.stickers.getValue(s.file), 4096)
            val frames = s.sheet?.let { PngDecoder.splitSheet(image, it) } ?: listOf(image)
            s to frames.map { it.premultiplyAlpha().buildMipChain() }
        }
        // Each atlas is cut into cols × rows cells, so 4 columns by 2 rows gives 8 cells, each
        // premultiplied with its own mip chain.
        val emitters = m.particles.map { p ->
            val sheet = app.effects.ContourParams(p.cols, p.rows, p.cols * p.rows, 0.0, false, 0.0)
            val cells = PngDecoder.splitSheet(PngDecoder.decode(look.particles.getValue(p.atlas), 4096), sheet)
                .map { it.premultiplyAlpha().buildMipChain() }
            // The last argument is the mip-level count of the first cell, or 0 when the atlas
            // yields no cells.
            StickerConfig(p.cols, p.rows, p.anchor, p.offset, p.shape, p.extent, p.rate, p.burst, p.max, p.lifeMs, p.speed,
                p.directionDeg, p.spreadDeg, p.gravity, p.drag, p.size, p.rotationDeg, p.spinDegPerS, p.swayAmp, p.swayHz,
                p.colorStart, p.colorEnd, p.fadeInFrac, p.blend, p.seed, p.trigger.event, p.trigger.action, p.trigger.initial,
                p.trigger.value.toFloat(), cells, p.cols, p.rows, cells.firstOrNull()?.size ?: 0)
        }
        val fx = m.postFx
        // strength defaults to 1 and every other effect to 0; postFxLeakColor must hold at least
        // three entries.
        val postFx = EffectParams(
            f(fx, "strength", 1f), f(fx, "vignette", 0f), f(fx, "grain", 0f), f(fx, "sharpen", 0f), f(fx, "contrast", 0f),
            f(fx, "saturation", 0f), f(fx, "warmth", 0f), f(fx, "fade", 0f), f(fx, "bloom", 0f), f(fx, "bloomRadius", 0f),
            f(fx, "lightLeak", 0f), FloatArray(3) { m.postFxLeakColor[it].toFloat() }, f(fx, "rgbSplit", 0f),
            f(fx, "scanlines", 0f), f(fx, "jitter", 0f),
        )
        val models = m.models
        // A null models list becomes empty with the presence flag false, while a present but empty
        // list keeps the flag true; an empty name falls back to the id, null tracking entries are
        // dropped, and a missing mood uses MoodParams.DEFAULT.
        return EffectConfig(
            m.id, m.lutName, tone, reshape, region, m.name.ifEmpty { m.id }, m.lutSource, lutBitmap, m.warnings,
            layers, stickers, lut, models ?: emptyList(), models != null, m.occlusion, m.headScale.toFloat(),
            look.droppedModels, emitters, postFx, stylize(m.stylize), screenFx(m.screenFx), look.modelGlbs.entries.toList(),
            m.game, m.trackingNeeds?.filterNotNull() ?: emptyList(), m.mood ?: MoodParams.DEFAULT,
        )
    }

    /**
     * Only the strength slot that matches mode is filled: mode "paint" with strength 0.7 gives
     * edge 0.0 and paint 0.7, and any other mode leaves both at 0. Edge and pop values that are
     * not set fall back to EdgeParams.DEFAULT.
     */
    private fun stylize(s: LayerMaps): FilterSettings {
        val n = s.numbers
        val v = s.vectors
        val mode = s.strings["mode"] ?: "none"
        val strength = n["strength"] ?: 1.0
        val ink = v["inkColor"] ?: doubleArrayOf(0.05, 0.04, 0.06)
        val paper = v["paperColor"] ?: doubleArrayOf(0.96, 0.94, 0.88)
        val d = EdgeParams.DEFAULT
        // The extension's values (edge, colorPop) and the reveal ride along in the edge parameters.
        val edge = EdgeParams(
            null, if (mode == "edge") strength else 0.0, if (mode == "paint") strength else 0.0, s.reveal,
            n["edgeHueHz"] ?: d.spinRate, v["edgeColor"] ?: d.edgeColor, v["edgeColor2"] ?: d.edgeColor2,
            n["popHue"] ?: d.popAngle, n["popWidthDeg"] ?: d.popSpread, n["saturation"] ?: d.saturation,
            n["saturationSkinKeep"] ?: d.satSkinKeep, n["edgeKeep"] ?: d.edgeKeep, n["edgeCore"] ?: d.edgeCore,
            n["popGrey"] ?: d.popGrey, n["popSkinKeep"] ?: d.popSkinKeep, n["popFaceKeep"] ?: d.faceKeep,
        )
        // levels is truncated, so 2.9 gives 2; ink and paper colours use defaults when absent and
        // otherwise need three components.
        return FilterSettings(
            mode, strength.toFloat(), (n["clarityRadius"] ?: 5.0).toFloat(), (n["clarity"] ?: 0.0).toFloat(), n["ink"] ?: 1.0,
            ink[0].toFloat(), ink[1].toFloat(), ink[2].toFloat(), n["pixelSize"] ?: 8.0, n["cellSize"] ?: 10.0,
            paper[0].toFloat(), paper[1].toFloat(), paper[2].toFloat(), 0f, (n["levels"] ?: 2.0).toInt(), edge,
        )
    }

    /**
     * Every field has a default, so an empty section yields mode "none", 6 segments, and a
     * downward 2 s scan with a 1 s hold in the default line colour.
     */
    private fun screenFx(s: LayerMaps): SfxParams {
        val n = s.numbers
        return SfxParams(
            s.strings["mode"] ?: "none", (n["segments"] ?: 6.0).toFloat(), (n["angleDeg"] ?: 0.0).toFloat(),
            (n["spinHz"] ?: 0.0).toFloat(), s.strings["scanDir"] ?: "down", (n["scanSeconds"] ?: 2.0).toFloat(),
            (n["holdSeconds"] ?: 1.0).toFloat(), (s.vectors["lineColor"] ?: doubleArrayOf(0.2, 1.0, 0.4)).let { c -> FloatArray(3) { c[it].toFloat() } },
        )
    }
}
