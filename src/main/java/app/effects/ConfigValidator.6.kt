package app.effects

import app.diagnostics.Diagnostics
import com.gravix.effects.ModelParseException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import org.json.JSONException
import org.json.JSONObject

internal object ConfigValidator {
    val modelKeys:List<String> = listOf("springs", "clips", "idleClip", "material", "credits", "lossFade")
    val BIND_KEYS:List<String> = listOf("bind", "bindOffsetCm")

    /**
     * Validates a packed look and returns its parsed preset with the entry bytes it kept. The
     * checks run in a fixed order: text decoding, JSON, formatVersion gates, size and entry
     * limits, then images and models. Each failure throws with its code, except a bad model, which
     * only becomes a warning.
     */
    fun parseManifest(bs: ByteArray, g: GameContext): PrefsMigrator {
        val version = g.version;val entryLimit = g.entryLimit;val layerDefaults = g.layerDefaults;val modeConfig = g.modeConfig
        val faceMask = g.faceMask;val renderParams = g.renderParams;val topLevel = g.topLevel;val lutSize = g.lutSize;val modelContext = g.modelContext
        val files = readGfxArchive(bs, g)
        val text = try {
            // REPORT makes malformed bytes throw instead of silently becoming U+FFFD, so a corrupt
            // manifest fails here. getValue throws if the archive has no manifest.json entry.
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(files.getValue("manifest.json"))).toString()
        } catch (e: CharacterCodingException) {
            Errors.throwGfxException("E_MANIFEST_JSON", "manifest.json is not valid UTF-8 JSON")
        }
        // A forbidden numeric value (a number that overflows to Infinity) is reported under the
        // code of the section it sits in.
        val root = try { JSONObject(text) } catch (e: JSONException) {
            // Only the overflow error is sorted by section. Every other JSONException falls
            // through to E_MANIFEST_JSON. Each branch throws, so the line after the when is never
            // reached from here.
            if (e.message?.contains("Forbidden numeric value") == true) when {
                // postFx is only looked at for the formatVersions the first pattern lists; then
                // stylize -> E_STYLIZE, screenFx -> E_SCREENFX, game -> E_GAME, mood -> E_TRACKING.
                Regex("\"formatVersion\"\\s*:\\s*(?:1[36789]|2[01])(?![0-9.eE])").find(text) != null && Regex("\"postFx\"\\s*:\\s*\\{").find(text).let { m ->
                    m != null && run { val close = text.indexOf('}', m.range.last).let { if (it < 0) text.length else it }
                        text.substring(m.range.last, close).let { section ->
                            Regex("-?\\d+(\\.\\d+)?[eE][+-]?\\d+").findAll(section).any { it.value.toDouble().isInfinite() }
                        } }
                } -> Errors.throwGfxException("E_POSTFX", "a postFx value is not finite")
                // Branch order decides the code. A file that overflows in both postFx and stylize
                // reports E_POSTFX.
                containsInfiniteNumber(text, "stylize") -> Errors.throwGfxException("E_STYLIZE", "a stylize value is not finite")
                containsInfiniteNumber(text, "screenFx") -> Errors.throwGfxException("E_SCREENFX", "a screenFx value is not finite")
                hasOverflowingNumber(text) -> Errors.throwGfxException("E_GAME", "a game value is not finite")
                isOverflowingMoodFile(text) -> Errors.throwGfxException("E_TRACKING", "a mood value is not finite")
                else -> Errors.throwGfxException("E_VALUE", "a value is not finite")
            }
            Errors.throwGfxException("E_MANIFEST_JSON", "manifest.json is not valid UTF-8 JSON")
        }

        val fv = root.opt("formatVersion")
        // A formatVersion that is missing or not a number leaves every gate false. Such a file is
        // then held to the base-format limits.
        val legacy = fv is Number && fv.toDouble() == topLevel.version.toDouble()

        // Which gated entries the file carries, per gate.
        val v2Extra = files.keys.filter { it in topLevel.entryNames }
        val v3Extra = files.keys.filter { it in renderParams.entryNames }
        val v4Extra = files.keys.filter { it in faceMask.entryNames }
        val v5Extra = files.keys.filter { it in modelContext.entryNames }

        // The formatVersions that allow particle entries.
        val v5 = when {
            fv !is Number -> false
            fv.toDouble() == modelContext.version.toDouble() || fv.toDouble() == g.sceneSpec.version.toDouble() || fv.toDouble() == g.scenePatch.version.toDouble() ||
                fv.toDouble() == modeConfig.version.toDouble() || fv.toDouble() == g.effectSpec.version.toDouble() || (modeConfig.variant?.version?.toDouble().let { it != null && fv.toDouble() == it }) ||
                fv.toDouble() == g.overlaySpec.version.toDouble() || fv.toDouble() == g.motionSpec.version.toDouble() || fv.toDouble() == g.extendedSpec.version.toDouble() -> true
            else -> false
        }
        // Particle entries are rejected before any size check, so this error wins over
        // E_TOO_LARGE.
        if (!v5 && v5Extra.isNotEmpty())
            Errors.throwGfxException("E_EXTRA_ENTRY", "entry \"${v5Extra[0]}\" is only allowed in a formatVersion ${modelContext.version} file")

        val v4 = when {
            fv !is Number -> false
            fv.toDouble() == layerDefaults.version.toDouble() || fv.toDouble() == g.layerRevision.version.toDouble() -> true
            // Every particle-capable version also counts as v4.
            v5 -> true
            else -> false
        }
        // A v4 file only counts as model-bearing if it actually carries model entries. A v4 file
        // without them is checked as animated, under layerDefaults.maxBytes.
        val v3 = fv is Number && (fv.toDouble() == faceMask.version.toDouble() || (v4 && v4Extra.isNotEmpty()))
        val animated = when {
            fv !is Number -> false
            fv.toDouble() == renderParams.version.toDouble() || fv.toDouble() == g.animatedVersion.toDouble() || fv.toDouble() == g.animatedRevision.toDouble() || fv.toDouble() == g.animatedPatch.toDouble() -> true
            else -> v3 || v4
        }

        // Size, entry-count and entry limits of the layered format.
        if (legacy) {
            if (bs.size > g.legacyLimits().maxBytes)
                Errors.throwGfxException("E_TOO_LARGE", "file is ${bs.size} bytes, cap ${g.legacyLimits().maxBytes} for a formatVersion ${g.legacyLimits().version} file")
            if (files.size > g.legacyLimits().maxEntries)
                Errors.throwGfxException("E_EXTRA_ENTRY", "${files.size} entries, at most ${g.legacyLimits().maxEntries} in a formatVersion ${g.legacyLimits().version} file")
            if (v3Extra.isNotEmpty())
                Errors.throwGfxException("E_EXTRA_ENTRY", "entry \"${v3Extra[0]}\" is only allowed in a formatVersion ${g.animatedLimits().version} file")
            if (v4Extra.isNotEmpty())
                Errors.throwGfxException("E_EXTRA_ENTRY", "entry \"${v4Extra[0]}\" is only allowed in a formatVersion ${g.modelLimits().formatVersion()} file")
        }

        // Limits of an animated file that carries no models.
        if (animated && !v3) {
            // A v4 file without models gets the layerDefaults byte cap instead of the plain
            // animated cap.
            val byteCap = if (v4) layerDefaults.maxBytes else g.animatedLimits().maxBytes
            if (bs.size > byteCap)
                Errors.throwGfxException("E_TOO_LARGE", "file is ${bs.size} bytes, cap $byteCap for a formatVersion $fv file${if (v4) " without a model" else ""}")
            // Particle-capable files get their own entry cap.
            val entryCap = if (v5) g.particleLimits().maxEntries else g.animatedLimits().maxEntries
            if (files.size > entryCap)
                Errors.throwGfxException("E_EXTRA_ENTRY", "${files.size} entries, at most $entryCap in a formatVersion $fv file")
            if (v4Extra.isNotEmpty())
                Errors.throwGfxException("E_EXTRA_ENTRY", "entry \"${v4Extra[0]}\" is only allowed in a formatVersion ${g.modelLimits().formatVersion()} file")
        }

        // Limits of a file that carries models.
        if (v3) {
            if (bs.size > g.modelLimits().maxBytes)
                Errors.throwGfxException("E_TOO_LARGE", "file is ${bs.size} bytes, cap ${g.modelLimits().maxBytes} for a formatVersion ${g.modelLimits().formatVersion()} file")
            val entryCap = if (v5) g.particleLimits().maxEntriesWithModels else g.modelLimits().maxEntries
            if (files.size > entryCap)
                Errors.throwGfxException("E_EXTRA_ENTRY", "${files.size} entries, at most $entryCap in a formatVersion $fv file")
        }

        // Limits of the base format, which allows none of the gated entries.
        if (!legacy && !animated) {
            if (bs.size > g.byteLimit)
                Errors.throwGfxException("E_TOO_LARGE", "file is ${bs.size} bytes, cap ${g.byteLimit} for a formatVersion $version file")
            if (files.size > entryLimit)
                Errors.throwGfxException("E_EXTRA_ENTRY", "${files.size} entries, at most $entryLimit in a formatVersion $version file")
            if (v2Extra.isNotEmpty())
                Errors.throwGfxException("E_EXTRA_ENTRY", "entry \"${v2Extra[0]}\" is only allowed in a formatVersion ${g.legacyLimits().version} file")
            if (v3Extra.isNotEmpty())
                Errors.throwGfxException("E_EXTRA_ENTRY", "entry \"${v3Extra[0]}\" is only allowed in a formatVersion ${g.animatedLimits().version} file")
            if (v4Extra.isNotEmpty())
                Errors.throwGfxException("E_EXTRA_ENTRY", "entry \"${v4Extra[0]}\" is only allowed in a formatVersion ${g.modelLimits().formatVersion()} file")
        }

        // parse sees which gated entries exist, so it can match them against the manifest.
        var preset = parse(root, files.containsKey("lut.png"), g, v2Extra.toSet(), v3Extra.toSet(), v4Extra.toSet(), v5Extra.toSet())

        val lutFile = files["lut.png"]
        if (lutFile != null) {
            val lutHeader = readPngHeader("E_LUT", lutFile)
            // The header sides are Long, so lutSize is widened before comparing.
            if (lutHeader.width() != lutSize.toLong() || lutHeader.height() != lutSize.toLong())
                Errors.throwGfxException("E_LUT", "LUT must be ${lutSize}x$lutSize, got ${lutHeader.width()}x${lutHeader.height()}")
            if (lutHeader.colourType() != 2)
                Errors.throwGfxException("E_LUT", "embedded LUT must be RGB (PNG colour type 2), got colour type ${lutHeader.colourType()}")
            if (lutHeader.bitDepth() != 8)
                Errors.throwGfxException("E_LUT", "embedded LUT must be 8-bit, got ${lutHeader.bitDepth()}-bit")
            if (lutHeader.interlace != 0)
                Errors.throwGfxException("E_LUT", "interlaced LUTs are not supported")
        }
        val thumb = files["thumb.jpg"]
        // A JPEG starts with the bytes FF D8 FF.
        if (thumb != null && !(thumb.size >= 3 && thumb[0] == 0xFF.toByte() && thumb[1] == 0xD8.toByte() && thumb[2] == 0xFF.toByte()))
            Errors.throwGfxException("E_THUMB", "thumb.jpg is not a JPEG")

        // Every layer entry must be referenced by the manifest; each layer is a square 8-bit RGBA PNG
        // of one of the allowed sides.
        val layerFiles = LinkedHashMap<String, ByteArray>()
        // Base files reached this point without layer entries, so only legacy or animated files
        // need the layer check.
        if (legacy || animated) {
            val referenced = preset.layers.map { it.file }.toSet()
            for (entry in v2Extra) if (entry !in referenced)
                Errors.throwGfxException("E_LAYER", "entry \"$entry\" is not referenced by manifest.layers")
            for (layer in preset.layers) {
                // getValue throws if a layer names a file the archive lacks.
                val bytes = files.getValue(layer.file)
                val header = readPngHeader("E_LAYER", bytes)
                if (header.colourType() != 6 || header.bitDepth() != 8)
                    Errors.throwGfxException("E_LAYER", "${layer.file} must be 8-bit RGBA (PNG colour type 6), got type ${header.colourType()} ${header.bitDepth()}-bit")
                if (header.interlace != 0) Diagnostics.throwEntryError(layer.file, ": interlaced PNGs are not supported", "E_LAYER")
                // For example, 256x256 passes only if 256 is in the allowed sides. 256x128 fails
                // as not square.
                if (header.width() != header.height() || header.width().toInt() !in g.legacyLimits().sides)
                    Errors.throwGfxException("E_LAYER", "${layer.file} must be square, side ${g.legacyLimits().sides.joinToString(" / ")}, got ${header.width()}x${header.height()}")
                layerFiles[layer.file] = bytes
            }
        }

        // Every sticker entry must be referenced by the manifest; each sticker is an 8-bit RGBA PNG
        // within the side range, and a sheet must tile into cells of at least the minimum side.
        val stickerFiles = LinkedHashMap<String, ByteArray>()
        if (animated) {
            val referenced = preset.stickers.map { it.file }.toSet()
            for (entry in v3Extra) if (entry !in referenced)
                Errors.throwGfxException("E_STICKER", "entry \"$entry\" is not referenced by manifest.stickers")
            for (rs in preset.stickers) {
                val bytes = files.getValue(rs.file)
                val header = readPngHeader("E_STICKER", bytes)
                if (header.colourType() != 6 || header.bitDepth() != 8)
                    Errors.throwGfxException("E_STICKER", "${rs.file} must be 8-bit RGBA (PNG colour type 6), got type ${header.colourType()} ${header.bitDepth()}-bit")
                if (header.interlace != 0) Diagnostics.throwEntryError(rs.file, ": interlaced PNGs are not supported", "E_STICKER")
                if (header.width() < g.animatedLimits().minSide || header.width() > g.animatedLimits().maxSide || header.height() < g.animatedLimits().minSide || header.height() > g.animatedLimits().maxSide)
                    Errors.throwGfxException("E_STICKER", "${rs.file} sides must be ${g.animatedLimits().minSide}..${g.animatedLimits().maxSide} px, got ${header.width()}x${header.height()}")
                // A sticker without a sheet is a single image and skips the cell checks.
                rs.sheet?.let { f ->
                    if (header.width() % f.columns != 0L || header.height() % f.rows != 0L)
                        Errors.throwGfxException("E_STICKER", "${rs.file}: ${header.width()}x${header.height()} px does not divide into ${f.columns} x ${f.rows} cells")
                    val cw = header.width() / f.columns; val ch = header.height() / f.rows
                    if (cw < g.sheetLimits().minCellSide || ch < g.sheetLimits().minCellSide)
                        Errors.throwGfxException("E_STICKER", "${rs.file}: cells are ${cw}x$ch px, each side must be >= ${g.sheetLimits().minCellSide} px")
                }
                stickerFiles[rs.file] = bytes
            }
            // The frames of all sticker sheets together are capped.
            val totalFrames = preset.stickers.sumOf { it.sheet?.frames ?: 0 }
            if (totalFrames > g.sheetLimits().maxFrames)
                Errors.throwGfxException("E_STICKER", "the look's sheets have $totalFrames frames, at most ${g.sheetLimits().maxFrames} allowed")
        }

        // Every particle entry must be referenced by the manifest; each particle sheet is an 8-bit
        // RGBA PNG within the side range that tiles into its cells.
        val particleFiles = LinkedHashMap<String, ByteArray>()
        if (v5) {
            val p = g.particleLimits()
            val referenced = preset.particles.map { it.file }.toSet()
            for (entry in v5Extra) if (entry !in referenced)
                Errors.throwGfxException("E_PARTICLE", "entry \"$entry\" is not referenced by manifest.particles")
            for (part in preset.particles) {
                val file = part.file;val ny = part.rows;val nx = part.columns
            val bytes = files.getValue(file)
                val header = readPngHeader("E_PARTICLE", bytes)
                if (header.colourType() != 6 || header.bitDepth() != 8)
                    Errors.throwGfxException("E_PARTICLE", "${part.file} must be 8-bit RGBA (PNG colour type 6), got type ${header.colourType()} ${header.bitDepth()}-bit")
                if (header.interlace != 0) Diagnostics.throwEntryError(part.file, ": interlaced PNGs are not supported", "E_PARTICLE")
                if (header.width() < p.minSide || header.width() > p.maxSide || header.height() < p.minSide || header.height() > p.maxSide)
                    Errors.throwGfxException("E_PARTICLE", "${part.file} sides must be ${p.minSide}..${p.maxSide} px, got ${header.width()}x${header.height()}")
                // Each cell must be a whole pixel count. For example, 300 px into 4 columns fails.
                if (header.width() % nx != 0L || header.height() % ny != 0L)
                    Errors.throwGfxException("E_PARTICLE", "${part.file}: ${header.width()}x${header.height()} px does not divide into $nx x $ny cells")
                val cw = header.width() / nx; val ch = header.height() / ny
                if (cw < p.minCellSide || ch < p.minCellSide)
                    Errors.throwGfxException("E_PARTICLE", "${part.file}: cells are ${cw}x$ch px, each side must be >= ${p.minCellSide} px")
                particleFiles[part.file] = bytes
            }
        }

        val modelGlbs = LinkedHashMap<String, ColorParams>()
        // Models that were dropped, with their reason codes; a dropped model is a warning, not fatal.
        val modelDropped = mutableListOf<app.codec.Pair>()
        val validatedModels = preset.models
        // A model-bearing file whose manifest has no models key is fatal, not a warning.
        if (v3 && validatedModels == null)
            Errors.throwGfxException("E_MODEL", "entry \"${v4Extra[0]}\" is not referenced by manifest.models (the manifest has no models key)")
        if (v3 && validatedModels != null) {
            val referenced = validatedModels.map { it.file }.toSet()
            for (entry in v4Extra) if (entry !in referenced)
                Errors.throwGfxException("E_MODEL", "entry \"$entry\" is not referenced by manifest.models")
            val acceptedModels = ArrayList<ModelAnchor>()
            // Warnings start from the preset's own; a warning per dropped model is appended.
            val publicWarnings = ArrayList(preset.warnings)
            for (model in validatedModels) {
                val bytes = files.getValue(model.file)
                // Any failure while parsing one model, not just ModelParseException, is turned
                // into a PresetError. That way one bad model cannot abort the whole look.
                val parsed = try { ScopedSource(ModelParser.parse(bytes)) } catch (e: ModelParseException) { PresetError(e.code, e.message ?: "") } catch (e: Throwable) { PresetError("E_MODEL_PARSE", e.toString()) }
                when (parsed) {
                    is ScopedSource -> {
                        // Presets older than minVersion skip the model check, so any model that
                        // parses is accepted.
                        val code = if (preset.version >= g.modelCheck().minVersion)
                            validateModel(parsed.basis, model, g.modelCheck().limit) else null
                        if (code == null) { acceptedModels.add(model); modelGlbs[model.file] = parsed.basis }
                        else {
                            // The first element is the reason code, and the second is the detail
                            // used in the warning text.
                            modelDropped.add(app.codec.Pair(code.first, model.file))
                            publicWarnings.add("${code.first}: model ${model.file} was dropped (${code.second})")
                        }
                    }
                    is PresetError -> {
                        modelDropped.add(app.codec.Pair(parsed.code, model.file))
                        publicWarnings.add("${parsed.code}: model ${model.file} was dropped (${parsed.detail})")
                    }
                }
            }
            // Only the accepted models stay referenced.
            preset = preset.copy(models = acceptedModels, warnings = publicWarnings)
        }

    // Image maps keep manifest order because they are LinkedHashMaps. The thumb and LUT are null
    // when absent.
    return PrefsMigrator(preset, lutFile, layerFiles, stickerFiles, thumb, modelGlbs, modelDropped, particleFiles)
    }

}
