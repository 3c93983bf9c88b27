/*
 * Validates an effect archive and its JSON manifest, and turns them into a preset plus the raw
 * bytes of every entry that preset references. parseManifest drives the flow. readGfxArchive
 * checks the stored ZIP layout and returns the entries by name, the manifest text is decoded as
 * strict UTF-8 and parsed, and version gates decide which entry kinds and size caps apply. parse
 * then walks the manifest sections and hands each to its reader: layers, stickers, models,
 * particles, postFx, stylize and screenFx, game, tracking and mood. After that, image headers, the
 * thumbnail and the model files are checked against the built preset. All readers share one
 * mutable warnings list; hard errors throw GfxException or go through the error helpers, and
 * recoverable values are clamped or dropped and added as warning text.
 */
package app.effects

import app.diagnostics.Diagnostics
import com.gravix.effects.GfxException
import com.gravix.effects.ModelParseException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.regex.Pattern
import java.util.zip.CRC32
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads and checks the values of an effect document. Invalid values raise a
 * [GfxException]; recoverable ones are clamped or ignored and reported in the
 * warnings list.
 */
internal object ConfigValidator {

    /**
     * Absent and JSON null both give null. A non-string value fails with E_VALUE, and Errors.fail
     * does not return, which lets v be used as a String after it. A string longer than max is cut
     * to its first max characters, e.g. max 120 keeps 120 characters of a 200-character value.
     */
    fun readString(obj: JSONObject, key: String, max: Int): String? {
        val v = obj.opt(key)
        if (v == null || v == JSONObject.NULL) return null
        if (v !is String) Errors.fail("E_VALUE", "$key must be a string")
        return v.take(max)
    }

    /**
     * When enabled is false the key is not inspected at all, so even an invalid value yields
     * default. Only an enabled reader with a present, non-null value validates it against choices,
     * failing as E_STICKER with the sticker index in the message.
     */
    fun readChoice(obj: JSONObject, enabled: Boolean, index: Int, key: String, choices: ArrayList<String>, default: String?): String? {
        val v = obj.opt(key)
        if (enabled && v != null && v != JSONObject.NULL) {
            if (v !is String || !choices.contains(v)) {
                Errors.fail("E_STICKER", "stickers[$index].$key ${JSONObject.wrap(v)} must be one of ${choices.joinToString(", ")}")
            }
            return v
        }
        return default
    }

    /**
     * Builds one ParticleSpec per emitter, in array order, then trims each emitter's max so the
     * sum fits the look-wide alive cap. An emitter's atlas must be a declared choice, used once,
     * and present among the archive's particle entries, which parse passes as stickerNames.
     * Numeric fields come from readInt, readDouble, readDoubleArray and readClampedArray, which
     * take ranges and defaults from r and clamp with a warning.
     */
    fun parseParticles(
        value: Any?,
        r: ParticleConfig,
        stickerNames: Set<String?>,
        warnings: ArrayList<String>,
        parseEventOptions: (Any?, String) -> InteractionEvent,
    ): ArrayList<ParticleSpec> {
        // An absent or null value means no emitters; any other non-array fails with E_PARTICLE.
        val arr = if (value == null || value == JSONObject.NULL) JSONArray()
                  else value as? JSONArray ?: throw GfxException("E_PARTICLE", "particles must be an array")
        val maxEmitters = r.max
        val maxAlive = r.maxAlive
        val atlasChoices = r.atlases
        // The count is checked before any entry is read, so an over-long array fails even when
        // every entry in it is valid.
        if (arr.length() > maxEmitters) {
            throw GfxException("E_PARTICLE", "${arr.length()} emitters, at most $maxEmitters allowed")
        }
        // seen holds the atlas names already claimed in this call; HashSet.add returns false for a
        // repeat, and that marks the duplicate.
        val seen = HashSet<String?>()
        val out = ArrayList<ParticleSpec>()
        for (i in 0 until arr.length()) {
            val context = "particles[$i]"
            val obj = arr.opt(i) as? JSONObject ?: throw GfxException("E_PARTICLE", "$context must be an object")
            val sticker = obj.opt("atlas")
            // A missing atlas makes opt return null, which is not a String, so it fails here with
            // the same "must be one of" message as a wrong name.
            if (sticker !is String || !atlasChoices.contains(sticker)) {
                throw GfxException("E_PARTICLE", "$context.atlas must be one of ${atlasChoices.joinToString(", ")}")
            }
            if (!seen.add(sticker)) {
                throw GfxException("E_PARTICLE", "$context.atlas \"$sticker\" is used twice")
            }
            // stickerNames are the particle entry names actually present in the archive, so a
            // declared atlas whose PNG was not packed is rejected here, before any image checks
            // run.
            if (!stickerNames.contains(sticker)) {
                throw GfxException("E_PARTICLE", "$context.atlas \"$sticker\" is not in the file")
            }
            // readInt returns a Double that is already a whole number clamped to its configured
            // range, so toInt() loses nothing here.
            val columns = readInt(r, context, obj, warnings, "cols").toInt()
            val rows = readInt(r, context, obj, warnings, "rows").toInt()
            val anchor = readChoiceKey(context, obj, "anchor", r.anchors, r.defaultAnchor)
            // Every anchor other than screen uses the face ranges; the anchor value itself is kept
            // in the spec exactly as chosen.
            val range = if (anchor == "screen") "screen" else "face"
            // getValue throws when the range key is missing, so the config must hold both a screen
            // entry and a face entry in each of these maps.
            val mins = r.minsByAnchor.getValue(range)
            val maxes = r.maxesByAnchor.getValue(range)
            // Both arrays come from the anchor-selected range maps; readClampedArray uses its
            // first array as the [lo, hi] pair shared by every component and returns a copy of its
            // second when the key is absent.
            val offset = readClampedArray(context, obj, warnings, "offset", 2, mins.getValue("offset") as DoubleArray, maxes.getValue("offset") as DoubleArray)
            val shape = readChoiceKey(context, obj, "shape", r.shapes, r.defaultShape)
            val extent = readClampedArray(context, obj, warnings, "extent", 2, mins.getValue("extent") as DoubleArray, maxes.getValue("extent") as DoubleArray)
            val rate = readDouble(r, context, obj, warnings, "rate")
            val burst = readInt(r, context, obj, warnings, "burst").toInt()
            val maxAliveOnly = readInt(r, context, obj, warnings, "max").toInt()
            val lifeMs = readDoubleArray(r, context, obj, warnings, "lifeMs", 2)
            val lifeMin = lifeMs[0]
            val lifeMax = lifeMs[1]
            // A reversed pair is swapped with a warning rather than rejected, e.g. [800, 200]
            // becomes [200, 800]. Both numbers have already been clamped by readDoubleArray at
            // this point.
            val particleLife = if (lifeMax < lifeMin) {
                warnings.add("$context.lifeMs [$lifeMin, $lifeMax] has max < min and was swapped")
                doubleArrayOf(lifeMax, lifeMin)
            } else lifeMs
            val velocity = readClampedArray(context, obj, warnings, "speed", 2, mins.getValue("speed") as DoubleArray, maxes.getValue("speed") as DoubleArray)
            val direction = readDouble(r, context, obj, warnings, "directionDeg")
            val spread = readDouble(r, context, obj, warnings, "spreadDeg")
            val gravity = readDoubleArray(r, context, obj, warnings, "gravity", 2)
            val drag = readDouble(r, context, obj, warnings, "drag")
            val size = readClampedArray(context, obj, warnings, "size", 2, mins.getValue("size") as DoubleArray, maxes.getValue("size") as DoubleArray)
            val rotation = readDoubleArray(r, context, obj, warnings, "rotationDeg", 2)
            val spin = readDoubleArray(r, context, obj, warnings, "spinDegPerS", 2)
            val sway = readDouble(r, context, obj, warnings, "swayAmp")
            val swayHz = readDouble(r, context, obj, warnings, "swayHz")
            val colorStart = readDoubleArray(r, context, obj, warnings, "colorStart", 4)
            val colorEnd = readDoubleArray(r, context, obj, warnings, "colorEnd", 4)
            val fadeInFrac = readDouble(r, context, obj, warnings, "fadeInFrac")
            val blend = readChoiceKey(context, obj, "blend", r.blends, r.defaultBlend)
            // The seed is read as a clamped whole number like the other integer fields and only
            // widened to Long for the spec.
            val seed = readInt(r, context, obj, warnings, "seed").toLong()
            // The trigger is read by the callback the caller supplies; in parse it is parseBinding
            // under E_PARTICLE, with the face-mask actions as choices.
            val trigger = parseEventOptions(obj.opt("trigger"), "$context.trigger")
            out.add(
                ParticleSpec(sticker, columns, rows, anchor, offset, shape,
                    extent, rate, burst, maxAliveOnly, particleLife,
                    velocity, direction, spread, gravity, drag, size,
                    rotation, spin, sway, swayHz, colorStart,
                    colorEnd, fadeInFrac, blend, seed, trigger)
            )
        }
        // Worked example with maxAlive 100 and emitter max values 80, 30, 10. For i=0 the cap is
        // 100-0-2=98, so 80 is kept and total becomes 80. For i=1 the cap is 100-80-1=19, so 30
        // drops to 19 and total becomes 99. For i=2 the cap is 100-99-0=1, so 10 drops to 1.
        var total = 0
        for (i in out.indices) {
            // An emitter may keep at most what the earlier emitters leave of maxAlive,
            // less one particle for each later emitter, so no later emitter is starved.
            val capThis = maxAlive - total - (out.size - i - 1)
            val spec = out[i]
            if (spec.max > capThis) {
                warnings.add(
                    "particles[$i].max=${spec.max} was reduced to $capThis " +
                        "(the look's alive particles are capped at $maxAlive)"
                )
                // ParticleSpec is rebuilt field by field with only max replaced by the cap; the
                // list slot is overwritten, so the running total below reads the reduced value.
                out[i] = ParticleSpec(spec.atlas, spec.cols, spec.rows, spec.anchor, spec.offset, spec.shape, spec.extent, spec.rate, spec.burst,
                    capThis, spec.lifeMs, spec.speed, spec.directionDeg, spec.spreadDeg, spec.gravity, spec.drag, spec.size,
                    spec.rotationDeg, spec.spinDegPerS, spec.swayAmp, spec.swayHz, spec.colorStart, spec.colorEnd, spec.fadeInFrac,
                    spec.blend, spec.seed, spec.trigger)
            }
            // The total adds the possibly reduced max, which keeps each later cap based on what
            // was really granted.
            total += out[i].max
        }
        return out
    }

    /**
     * Reads the [kind] object of numeric parameters: a missing parameter takes its
     * default, a present one must be a finite number and is clamped to [min, max].
     * Unknown keys are reported as warnings; under "region" the game's region keys
     * are accepted too. Returns a map of parameter name -> value.
     */
    fun parseDefaults(
        g: GameContext,
        warnings: ArrayList<String>,
        schemaObj: JSONObject,
        renderOnly: Boolean,
        kind: String,
        ranges: ArrayList<ParamRange>,
    ): LinkedHashMap<String, Double> {
        // A missing or null kind object reads as empty, which leaves every parameter at its
        // default and produces no warnings.
        val obj = readObject(schemaObj, kind)
        val known = ranges.map { it.name }.toSet()
        // A region label counts as a known key when its region is not enabled, or for every region
        // when renderOnly is set; parse passes its strict flag as renderOnly.
        val knownRegionParams = g.regions.filter { !it.enabled || renderOnly }.map { it.label }.toSet()
        val iter = obj.keys()
        while (iter.hasNext()) {
            val key = iter.next()
            // && binds tighter than ||, so this reads as known || (kind is region && key is a
            // region label).
            if (key in known || kind == "region" && key in knownRegionParams) continue
            warnings.add("$kind.$key is not a known parameter and was ignored")
        }
        val resolved = LinkedHashMap<String, Double>()
        // The output order follows ranges, not the JSON key order, because resolved is a
        // LinkedHashMap filled in ranges order.
        for (r in ranges) {
            val name = r.name
            val min = r.min
            val max = r.max
            // has() is true for a key set to JSON null, so an explicit null does not take the
            // default; it reaches parseFiniteNumber and fails there as a non-number.
            if (!obj.has(name)) {
                resolved[name] = r.default
                continue
            }
            val raw = parseFiniteNumber(obj.opt(name), "$kind.$name")
            // Example: with range [0, 1], a raw value of 1.4 clamps to 1.0 and adds one warning,
            // while 0.5 passes unchanged and silently.
            val clamped = Math.min(max, Math.max(min, raw))
            if (clamped != raw) {
                warnings.add("$kind.$name=$raw is outside [$min, $max] and was clamped to $clamped")
            }
            resolved[name] = clamped
        }
        return resolved
    }

    /**
     * Reads one option section of the game block, such as difficulty, start, restart or a
     * template's own section, against the field list for section. A field with an options list, or
     * marked freeform, is a string choice: it goes into the shared selections map under
     * "context.name" and is left out of the returned map. Every other field becomes a clamped
     * number in the result. Unknown keys only add warnings.
     */
    fun parseOptions(
        g: GameSchema,
        warnings: ArrayList<String>,
        colorList: ArrayList<String>,
        selections: HashMap<String, Any?>,
        value: Any?,
        section: String,
        context: String,
    ): LinkedHashMap<String, Any?> {
        // getValue requires section to be a key of g.labels; the callers pass difficulty, start,
        // restart and the template name.
        val fields = g.labels.getValue(section)
        val obj = if (value == null || value == JSONObject.NULL) null
                  else value as? JSONObject ?: Errors.fail("E_GAME", "$context must be an object")
        if (obj != null) {
            val iter = obj.keys()
            while (iter.hasNext()) {
                val key = iter.next()
                if (fields.none { it.name == key }) warnings.add("$context.$key is not a known parameter and was ignored")
            }
        }
        val out = LinkedHashMap<String, Any?>()
        for (field in fields) {
            val name = field.name
            // With a null obj every field counts as absent; get() on a present key can still
            // return JSONObject.NULL, which the branches below treat as absent.
            val raw = if (obj != null && obj.has(name)) obj.get(name) else null
            val options = field.options
            if (options != null || field.freeform) {
                // A freeform field with no options list takes its choices from colorList, which
                // parseGameConfig fills from renderConfig.scene.layers.
                val choices = options ?: colorList
                if (raw == null || raw == JSONObject.NULL) {
                    // An absent choice stores the field's defaultValue as it stands; it is not
                    // checked against the choices.
                    selections["$context.$name"] = field.defaultValue
                } else {
                    if (raw !is String || !choices.contains(raw)) {
                        Errors.fail("E_GAME", "$context.$name must be one of ${choices.joinToString(" | ")}")
                    }
                    selections["$context.$name"] = raw
                }
                continue
            }
            // readFieldValue gives the track default for null or JSON null, and otherwise rounds
            // and clamps the number with a warning.
            out[name] = readFieldValue(warnings, raw, field, "$context.$name")
        }
        return out
    }

    /**
     * Checks the model against its springs, clips, faceMesh binding and matcap
     * index. Returns an error code and message, or null when the model fits.
     */
    fun validateModel(model: ColorParams, context: ModelAnchor, generation: Int): Pair<String, String>? {
        val images = model.images
        val animations = model.animations
        // checkSpringSlot returns a triple whose third element is an error message or null. A
        // message becomes E_MODEL_SPRING and ends the checks, so at most one problem is reported
        // per model.
        Errors.checkSpringSlot(model, context.springs, generation).third?.let { return "E_MODEL_SPRING" to it }
        for (c in context.clips) {
            // A clip named in the manifest must match an animation name of the model exactly; the
            // first clip without a match is reported.
            if (animations.none { it.name == c.name })
                return "E_MODEL_ANIM" to "clip \"${c.name}\" is not an animation of the model"
        }
        // A faceMesh binding is refused when the model has any skin, any animation, or any point
        // group with a positive count.
        if (context.bind == "faceMesh"
            && (model.skins.isNotEmpty() || animations.isNotEmpty()
                || model.pointGroups.any { it.count > 0 })
        ) {
            return "E_MODEL_BIND" to "bind faceMesh needs a static model (no skin, animation or morph target)"
        }
        // A missing material or matcap gives -1, which skips the check. For example, matcap 2 on a
        // model with 2 images fails, because the valid indices are 0 and 1.
        val matcap = context.material?.matcap ?: -1
        if (matcap >= 0 && matcap >= images.size)
            return "E_MODEL_MATCAP" to "material.matcap $matcap is not an image of the model (${images.size} images)"
        return null
    }

    /**
     * Builds the postFx defaults from the schema. Each non-vector key contributes the first
     * element of its default array as its number, and each vector key replaces the single vector.
     * The starting vector is only returned when the schema has no vector key; with several vector
     * keys, the last one in schema.keys order wins.
     */
    fun defaultPostFx(schema: PostFxDefaults): Pair<Map<String, Double>, DoubleArray> {
        val defaults = schema.defaultValues
        val numbers = LinkedHashMap<String, Double>()
        var vectors = doubleArrayOf(1.0, 0.55, 0.25)
        for (name in schema.keys) {
            if (name in schema.vectorKeys) {
                // copyOf makes the returned vector independent of the schema's default array, so
                // later writes by callers leave the schema unchanged.
                vectors = (defaults.getValue(name) as DoubleArray).copyOf()
            } else {
                numbers[name] = (defaults.getValue(name) as DoubleArray)[0]
            }
        }
        return numbers to vectors
    }

    /**
     * Starts from defaultPostFx and overlays the manifest's postFx object. Unknown keys only add
     * warnings. A present, non-null known key must be a finite number, or for a vector key exactly
     * three finite numbers; each value is clamped to that key's range with a warning. Only one
     * vector is carried, so a vector key replaces it whole.
     */
    fun parsePostFx(
        value: Any?,
        schema: PostFxDefaults,
        warnings: ArrayList<String>,
    ): Pair<Map<String, Double>, DoubleArray> {
        val (numbers, vectorsDefault) = defaultPostFx(schema)
        val knownKeys = schema.knownKeys
        var vectors = vectorsDefault
        // numbers2 is the mutable copy that the loop below writes overrides into.
        val numbers2 = LinkedHashMap(numbers)
        when (value) {
            // Absent or null postFx returns the defaults untouched and adds no warnings.
            null, JSONObject.NULL -> return numbers2 to vectors
        }
        if (value !is JSONObject) Errors.fail("E_POSTFX", "postFx must be an object")
        val iter = value.keys()
        while (iter.hasNext()) {
            val key = iter.next()
            if (key !in knownKeys) {
                warnings.add("postFx.$key is not a known parameter and was ignored")
            }
        }
        for (key in schema.keys) {
            // An explicit null keeps the default, just like a missing key, so it never reaches the
            // type checks below.
            if (!value.has(key) || value.isNull(key)) continue
            val raw = value.get(key)
            // knownKeys maps each key to its [lo, hi] range; getValue assumes that every schema
            // key is also a known key.
            val range = knownKeys.getValue(key) as DoubleArray
            if (key in schema.vectorKeys) {
                // takeIf turns an array of the wrong length into null, so a non-array and a wrong
                // length both end in the same failure through ok.
                val arr = (raw as? JSONArray)?.takeIf { it.length() == 3 }
                val ok = arr != null && (0 until 3).all {
                    val num = arr.opt(it)
                    num is Number && num.toDouble().isFinite()
                }
                if (!ok) Errors.fail("E_POSTFX", "postFx.$key must be an array of 3 numbers")
                // arr!! only narrows the type for the compiler; fail has already thrown whenever
                // arr was null.
                arr!!
                vectors = DoubleArray(3) { i ->
                    clampDoubleArray(warnings, (arr.get(i) as Number).toDouble(), range, "postFx.$key[$i]")
                }
                continue
            }
            // A string such as "2" is not a Number and fails here, with the value shown through
            // JSONObject.wrap.
            val number = raw as? Number
            val dn = number?.toDouble()
            if (number == null || dn == null || !dn.isFinite()) {
                Errors.fail("E_POSTFX", "postFx.$key must be a finite number, got ${JSONObject.wrap(raw)}")
            }
            numbers2[key] = clampDoubleArray(warnings, dn, range, "postFx.$key")
        }
        return numbers2 to vectors
    }

    /**
     * Absent or null gives a fresh empty object, so callers can query keys without null checks;
     * any other non-object fails with E_VALUE.
     */
    fun readObject(obj: JSONObject, key: String): JSONObject {
        val v = obj.opt(key)
        if (v == null || v == JSONObject.NULL) return JSONObject()
        if (v !is JSONObject) Errors.fail("E_VALUE", "$key must be an object")
        return v
    }

    /**
     * Fails under E_GAME when the sticker at index has no sprite sheet or has fewer frames than
     * minFrames. index must already be in range, which readStickerIndex checks before these calls.
     */
    fun checkStickerFrames(stickers: ArrayList<StickerSpec>, index: Int, minFrames: Int, context: String) {
        val sheet = stickers[index].spriteSheet
        if (sheet == null || sheet.frameCount < minFrames) {
            Errors.fail("E_GAME", "$context: sticker $index must be a sprite sheet with at least $minFrames frames")
        }
    }

    /**
     * Treats a missing key, for which opt returns null, and an explicit JSON null alike.
     */
    fun isAbsent(value: Any?): Boolean = value == null || value == JSONObject.NULL

    /**
     * For format versions 19 to 21, reports whether a number written with an
     * exponent after the `"game"` key overflows Double to infinity.
     */
    fun hasOverflowingNumber(json: String): Boolean {
        // The lookahead (?![0-9.eE]) stops values such as 190 or 21.5 from matching as 19 or 21.
        if (Regex("\"formatVersion\"\\s*:\\s*(?:19|2[01])(?![0-9.eE])").find(json) == null) return false
        // Scanning starts at the first "game": in the raw text and runs to the end of the text, so
        // exponent numbers after that point count whether or not they sit inside the game object.
        val gameKey = Regex("\"game\"\\s*:").find(json) ?: return false
        val number = Regex("-?\\d+(\\.\\d+)?[eE][+-]?\\d+")
        for (m in number.findAll(json, gameKey.range.first)) {
            if (m.value.toDouble().isInfinite()) return true
        }
        return false
    }

    /**
     * These are the keys that only parseModel reads; on a model slot that is not passed through
     * parseModel, parse warns about them and ignores them.
     */
    val modelKeys = listOf("springs", "clips", "idleClip", "material", "credits", "lossFade")

    /**
     * The bind keys are read only when parseModel gets a texture config; otherwise they are warned
     * about and ignored.
     */
    val BIND_KEYS = listOf("bind", "bindOffsetCm")

    /** Signature bytes at the start of every PNG file. */
    val PNG_SIGNATURE = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)

    /**
     * Always throws; the Nothing return type lets a call end an elvis expression or a branch, as
     * parse does throughout.
     */
    fun throwGfxException(code: String, message: String): Nothing = throw GfxException(code, message)

    /**
     * Same as throwGfxException; parseModel uses this name.
     */
    fun configError(code: String, message: String): Nothing = throw GfxException(code, message)

    /** An absent vector is all zeros; a present one is 3 finite numbers, each clamped to [min[i], max[i]]. */
    fun clampToRangeList(warnings: ArrayList<String>, value: Any?, min: DoubleArray, max: DoubleArray, path: String): DoubleArray {
        // DoubleArray(3) is zero-filled, which gives the all-zero default for an absent vector.
        if (isAbsent(value)) return DoubleArray(3)
        if (value !is JSONArray || value.length() != 3) throw GfxException("E_MODEL", "$path must be an array of 3 numbers")
        // Each element is first checked by requireFiniteNumber, which fails as E_MODEL naming its
        // index, then clamped against its own pair [min[i], max[i]].
        return DoubleArray(3) { clampToRange(warnings, requireFiniteNumber(value.opt(it), "$path[$it]"), doubleArrayOf(min[it], max[it]), "$path[$it]") }
    }

    // Checks on model, tracking and archive input, with helpers that read and clamp numbers and arrays
    // and collect warnings.

    // True when formatVersion is 16 to 21 and a number in exponent form inside the objectKey object
    // overflows to infinity.
    fun containsInfiniteNumber(jsonText: String, objectKey: String): Boolean {
        // The lookahead stops values such as 160 or 21.5 from matching as a supported version.
        if (!Pattern.compile("\"formatVersion\"\\s*:\\s*(?:1[6789]|2[01])(?![0-9.eE])").matcher(jsonText).find()) return false
        // objectKey is placed into the pattern as written; the callers pass plain words such as
        // stylize and screenFx.
        val marker = Pattern.compile("\"" + objectKey + "\"\\s*:\\s*\\{").matcher(jsonText)
        if (!marker.find()) return false
        // The section ends at the first '}' after the opening brace, or at the end of the text.
        // For example, in "stylize": {"a": 1e400} the scanned text is "a": 1e400, and 1e400
        // becomes Infinity.
        val end = jsonText.indexOf('}', marker.end()).let { if (it < 0) jsonText.length else it }
        val numberPattern = Regex("-?\\d+(\\.\\d+)?[eE][+-]?\\d+")
        for (match in numberPattern.findAll(jsonText.substring(marker.end(), end))) {
            if (match.value.toDouble().isInfinite()) return true
        }
        return false
    }

    /**
     * Reads an optional 3-vector through injected functions: parseFn turns each element into a
     * Double or throws, and mapFn clamps it into range. Absent or null returns a copy of default,
     * so the caller's array is not handed out. Anything other than a 3-element array fails with
     * E_MODEL.
     */
    fun readMappedVec3(
        mapFn: ClampFunction, parseFn: (Any?, String) -> Double, value: Any?, range: DoubleArray,
        default: DoubleArray, path: String,
    ): DoubleArray {
        if (isAbsent(value)) return default.copyOf()
        if (value is JSONArray && value.length() == 3) {
            // Each element's path is passed along for messages.
            return DoubleArray(3) { mapFn.invoke(parseFn.invoke(value.opt(it), "$path[$it]"), range, "$path[$it]") }
        }
        throw GfxException("E_MODEL", "$path must be an array of 3 numbers")
    }

    /**
     * Looks up fieldName's range pair and its absent value in the two maps of the bounds context
     * and defers to readClampedArray; getValue fails when either map lacks the field.
     */
    fun readDoubleArray(
        bounds: ModelContext, path: String, obj: JSONObject,
        warnings: ArrayList<String>, fieldName: String, count: Int,
    ): DoubleArray {
        val baseRange = bounds.arrayRanges.getValue(fieldName) as DoubleArray
        val defaultVal = bounds.arrayDefaults.getValue(fieldName) as DoubleArray
        return readClampedArray(path, obj, warnings, fieldName, count, baseRange, defaultVal)
    }

    /**
     * Reads an optional fixed-length numeric array. Absent or null returns a copy of default;
     * otherwise it must hold exactly size finite numbers, else E_PARTICLE. Every element is
     * clamped to the same pair bounds[0]..bounds[1] with a warning naming its index. For example,
     * size 2, bounds [0, 1] and input [0.5, 3] give [0.5, 1.0] and one warning for element [1].
     */
    fun readClampedArray(
        label: String, obj: JSONObject, warnings: ArrayList<String>,
        fields: String, size: Int, bounds: DoubleArray, default: DoubleArray,
    ): DoubleArray {
        // let maps JSON null to Kotlin null so the elvis treats it like a missing key.
        val v = obj.opt(fields).let { if (it == JSONObject.NULL) null else it } ?: return default.copyOf()
        val arr = if (v is JSONArray && v.length() == size) v else null
        // The whole array is checked before any element is clamped, so a bad element fails without
        // leaving warnings for its neighbours.
        if (arr == null || (0 until size).any {
                val el = arr.opt(it)
                el !is Number || el.toDouble().let { d -> d.isNaN() || d.isInfinite() }
            }) {
            throw GfxException("E_PARTICLE", "$label.$fields must be an array of $size numbers")
        }
        return DoubleArray(size) { warnings.clampWithWarning((arr[it] as Number).toDouble(), bounds[0], bounds[1], "$label.$fields[$it]") }
    }

    /**
     * Like readClampedArray, but for 3 elements under E_MODEL, with each element checked as it is
     * read. If a later element fails, the warnings for earlier clamped elements are already in the
     * list.
     */
    fun readClampedVec3(
        warnings: ArrayList<String>, value: Any?, bounds: DoubleArray, default: DoubleArray, path: String,
    ): DoubleArray {
        val v = value.let { if (it == JSONObject.NULL) null else it } ?: return default.copyOf()
        val arr = if (v is JSONArray && v.length() == 3) v else null
        if (arr == null) throw GfxException("E_MODEL", "$path must be an array of 3 numbers")
        return DoubleArray(3) {
            clampToRange(warnings, requireFiniteNumber(arr.opt(it), "$path[$it]"), bounds, "$path[$it]")
        }
    }

    fun readDouble(
        bounds: ModelContext, path: String, obj: JSONObject, warnings: ArrayList<String>, fieldName: String,
    ): Double {
        // triple holds [lo, hi, default] for fieldName.
        val triple = bounds.scalarRanges.getValue(fieldName) as DoubleArray
        val value = obj.opt(fieldName).let { if (it == JSONObject.NULL) null else it }
            ?: return triple[2]
        return warnings.clampWithWarning(parseFiniteNumber(value, "$path.$fieldName"), triple[0], triple[1], "$path.$fieldName")
    }

    /**
     * Booleans and strings fail as non-numbers, and JSONObject.wrap shows the offending value in
     * the message. A NaN or infinite number fails separately with "is not finite".
     */
    fun parseFiniteNumber(value: Any?, path: String): Double {
        val result = value as? Number
            ?: throw GfxException("E_VALUE", "$path must be a number, got ${JSONObject.wrap(value)}")
        val d = result.toDouble()
        if (d.isNaN() || d.isInfinite()) throw GfxException("E_VALUE", "$path is not finite")
        return d
    }

    /**
     * An extension on the warnings list: returns the value clamped into [min, max] and adds a
     * message only when clamping changed it. For example, 7.0 with [0, 5] returns 5.0 and adds
     * "…=7.0 is outside [0.0, 5.0] and was clamped to 5.0".
     */
    fun ArrayList<String>.clampWithWarning(value: Double, min: Double, max: Double, path: String): Double {
        val clamped = minOf(max, maxOf(min, value))
        if (clamped == value) return clamped
        add("$path=$value is outside [$min, $max] and was clamped to $clamped")
        return clamped
    }

    /**
     * The overload taking a [lo, hi] array only forwards to clampToPairRange; the overload taking
     * lo and hi as separate numbers is further down.
     */
    fun clampToRange(warnings: ArrayList<String>, value: Double, range: DoubleArray, path: String): Double =
        clampToPairRange(warnings, value, range, path)

    // ------------------------------------------------------------------ gfx parser

    /** Returns entry name → payload bytes. Throws [GfxException] with the .gfx error codes. */
    fun readGfxArchive(bytes: ByteArray, params: ArchiveLimits): LinkedHashMap<String, ByteArray> {
        // Every name in requiredNames must be present after the scan; this is the last check
        // before returning.
        val requiredNames = params.requiredEntries
        val baseMaxBytes = params.baseMaxBytes

        // resolve caps
        val byteCap =
            maxOf(
                baseMaxBytes,
                params.firstAssetGroup.maxBytes,
                params.secondAssetGroup.maxBytes,
                params.thirdAssetGroup.maxBytes,
            )
        // Both caps take the largest of every variant's limit, so this outer pass admits any
        // format; parseManifest later applies the tighter caps of the file's actual version.
        val entryCap =
            maxOf(
                params.baseMaxEntries,
                params.firstAssetGroup.maxEntries,
                params.secondAssetGroup.maxEntries,
                params.thirdAssetGroup.maxEntries,
                params.model.maxEntries,
            )
        // The size is compared as a Long because byteCap is a Long.
        if (bytes.size.toLong() > byteCap) {
            throw GfxException("E_TOO_LARGE", "file is ${bytes.size} bytes, cap $byteCap")
        }
        // 22 bytes is the size of a ZIP end-of-central-directory record with no comment, the
        // smallest archive this reader can accept.
        if (bytes.size < 22) throw GfxException("E_NOT_ZIP", "too short to be a .gfx")

        // The allowed names are the union of the required, optional and every group's entry names;
        // any other name fails with E_EXTRA_ENTRY below.
        val allowedNames = (
            requiredNames +
                params.optionalEntries +
                params.firstAssetGroup.entryNames +
                params.secondAssetGroup.entryNames +
                params.thirdAssetGroup.entryNames +
                params.model.entryNames
            ).toSet()
        // These are the per-entry byte caps; every allowed name needs a cap here, because getValue
        // below throws otherwise. A name listed in two groups takes the cap of the later group in
        // the + chain, since map addition keeps the later value.
        val capsByName =
            mapOf(
                "manifest.json" to params.manifestCap,
                "lut.png" to params.lutCap,
                "thumb.jpg" to params.thumbCap,
            ) +
                params.firstAssetGroup.entryNames.associateWith { params.firstAssetGroup.entryCap } +
                params.secondAssetGroup.entryNames.associateWith { params.secondAssetGroup.entryCap } +
                params.thirdAssetGroup.entryNames.associateWith { params.thirdAssetGroup.entryCap } +
                params.model.entryNames.associateWith { params.model.entryCap }

        // ZIP header fields are little-endian, so every getShort and getInt below reads in that
        // order.
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Because archive comments are refused, the end record must sit exactly 22 bytes before
        // the end of the data.
        val eocd = bytes.size - 22
        // The int is masked to an unsigned value before it is compared with the end-record
        // signature.
        if (buf.getInt(eocd).toLong() and 0xFFFFFFFFL != 0x06054b50L) {
            throw GfxException("E_NOT_ZIP", "no end-of-archive record at the end (truncated, or has a comment)")
        }
        // The disk number at +4 and the disk holding the central directory at +6 must both be
        // zero.
        if (buf.getShort(eocd + 4).toInt() and 0xFFFF != 0 || buf.getShort(eocd + 6).toInt() and 0xFFFF != 0) {
            throw GfxException("E_ZIP_STRUCTURE", "multi-disk archives are not supported")
        }
        // The entry count on this disk at +8 must equal the total count at +10.
        val count = buf.getShort(eocd + 8).toInt() and 0xFFFF
        if (count != buf.getShort(eocd + 10).toInt() and 0xFFFF) {
            throw GfxException("E_ZIP_STRUCTURE", "entry counts disagree")
        }
        if (count == 0) throw GfxException("E_MISSING_MANIFEST", "archive is empty")
        if (count > entryCap) {
            throw GfxException("E_EXTRA_ENTRY", "$count entries, at most $entryCap allowed")
        }
        // The central directory size is at +12 and its start offset at +16, both read as unsigned
        // 32-bit values.
        val centralSize = buf.getInt(eocd + 12).toLong() and 0xFFFFFFFFL
        val centralOffset = buf.getInt(eocd + 16).toLong() and 0xFFFFFFFFL
        // The comment length is at +20; any comment would shift the end record and has already
        // failed the signature test above.
        if (buf.getShort(eocd + 20).toInt() and 0xFFFF != 0) {
            throw GfxException("E_ZIP_STRUCTURE", "archive comments are not allowed")
        }
        // The central directory must end exactly where the end record begins, so no bytes sit
        // between them. For example, offset 1000 and size 138 require the end record at 1138.
        if (centralSize + centralOffset != eocd.toLong()) {
            throw GfxException("E_ZIP_STRUCTURE", "central directory does not end where the end record starts")
        }

        // central directory
        var cursor = centralOffset.toInt()
        // localCursor is where the next local header must start; entries must be laid out back to
        // back from byte 0, in central directory order.
        var localCursor = 0L
        val result = LinkedHashMap<String, ByteArray>()
        for (i in 0 until count) {
            // 46 is the fixed size of a central directory header; the bound is tested before the
            // signature, so getInt does not read past the directory.
            if (cursor + 46 > eocd || buf.getInt(cursor).toLong() and 0xFFFFFFFFL != 0x02014b50L) {
                throw GfxException("E_ZIP_STRUCTURE", "bad central directory entry $i")
            }
            // The central header offsets are: flags +8, method +10, CRC +16, compressed size +20,
            // uncompressed size +24, name length +28, extra length +30, comment length +32, local
            // header offset +42.
            val flags = buf.getShort(cursor + 8).toInt() and 0xFFFF
            val method = buf.getShort(cursor + 10).toInt() and 0xFFFF
            val crc = buf.getInt(cursor + 16).toLong() and 0xFFFFFFFFL
            val compressed = buf.getInt(cursor + 20).toLong() and 0xFFFFFFFFL
            val uncompressed = buf.getInt(cursor + 24).toLong() and 0xFFFFFFFFL
            val nameLen = buf.getShort(cursor + 28).toInt() and 0xFFFF
            val extraLen = buf.getShort(cursor + 30).toInt() and 0xFFFF
            val commentLen = buf.getShort(cursor + 32).toInt() and 0xFFFF
            val localOffset = buf.getInt(cursor + 42).toLong() and 0xFFFFFFFFL
            if (cursor + 46 + nameLen > eocd) {
                throw GfxException("E_ZIP_STRUCTURE", "central directory entry $i runs past its end")
            }
            // ISO-8859-1 maps each byte to one char, so any byte sequence gives a string of
            // nameLen chars that compares exactly against the allow list.
            val name = String(bytes, cursor + 46, nameLen, Charsets.ISO_8859_1)

            // Bit 0 is tested first so that encryption gets its own code; any other flag bit, such
            // as the data-descriptor or UTF-8 bit, fails on the next line.
            if (flags and 1 != 0) throw GfxException("E_ENCRYPTED", "entry \"$name\" is encrypted")
            if (flags != 0) {
                throw GfxException("E_ZIP_STRUCTURE", "entry \"$name\" has unsupported flags 0x${flags.toString(16)}")
            }
            // Method 0 is STORED, meaning the entry is kept uncompressed.
            if (method != 0) {
                throw GfxException(
                    "E_COMPRESSED",
                    "entry \"$name\" is compressed (method $method); .gfx entries must be STORED",
                )
            }
            // For a STORED entry the two sizes are the same, so a difference means the header is
            // inconsistent.
            if (compressed != uncompressed) {
                throw GfxException("E_COMPRESSED", "entry \"$name\" sizes disagree")
            }
            if (extraLen != 0 || commentLen != 0) {
                throw GfxException("E_ZIP_STRUCTURE", "entry \"$name\" carries extra fields or a comment")
            }
            if (name !in allowedNames) {
                throw GfxException(
                    "E_EXTRA_ENTRY",
                    "entry name \"$name\" is not allowed (only ${allowedNames.joinToString(", ")})",
                )
            }
            // result holds the entries read so far, so a name seen before fails as a duplicate.
            if (name in result) throw GfxException("E_DUPLICATE_ENTRY", "entry \"$name\" appears twice")
            if (uncompressed > capsByName.getValue(name)) {
                throw GfxException("E_ENTRY_TOO_LARGE", "\"$name\" is $uncompressed bytes, cap ${capsByName.getValue(name)}")
            }

            // An entry whose local header is not at the running cursor fails, which rules out
            // gaps, overlaps and reordering.
            if (localOffset != localCursor) {
                throw GfxException("E_ZIP_STRUCTURE", "entry \"$name\" starts at $localOffset, expected $localCursor")
            }
            var lh = localOffset.toInt()
            // A local header is 30 bytes long and must lie before the central directory and start
            // with its own signature.
            if (lh + 30 > centralOffset || buf.getInt(lh).toLong() and 0xFFFFFFFFL != 0x04034b50L) {
                throw GfxException("E_ZIP_STRUCTURE", "bad local header for \"$name\"")
            }
            // The local fields at +6 flags, +8 method, +14 CRC, +18 and +22 sizes and +26 name
            // length must mirror the central entry, and the extra length at +28 must be zero; the
            // version field at +4 is not compared.
            if (buf.getShort(lh + 6).toInt() and 0xFFFF != 0 || buf.getShort(lh + 8).toInt() and 0xFFFF != 0 ||
                buf.getInt(lh + 14).toLong() and 0xFFFFFFFFL != crc ||
                buf.getInt(lh + 18).toLong() and 0xFFFFFFFFL != compressed ||
                buf.getInt(lh + 22).toLong() and 0xFFFFFFFFL != uncompressed ||
                buf.getShort(lh + 26).toInt() and 0xFFFF != nameLen ||
                buf.getShort(lh + 28).toInt() and 0xFFFF != 0
            ) {
                throw GfxException("E_ZIP_STRUCTURE", "local header for \"$name\" disagrees with the central directory")
            }
            lh += 30
            if (lh + nameLen > centralOffset) {
                throw GfxException("E_ZIP_STRUCTURE", "local name for \"$name\" runs past the central directory")
            }
            // The local copy of the name must match the central one byte for byte.
            if (String(bytes, lh, nameLen, Charsets.ISO_8859_1) != name) {
                throw GfxException("E_ZIP_STRUCTURE", "local name mismatch for \"$name\"")
            }
            lh += nameLen

            // With no data descriptor allowed, the payload is exactly uncompressed bytes after the
            // name. For example, a header at 0 with a 13-byte name and a 500-byte payload puts the
            // next header at 30+13+500=543.
            localCursor = lh + uncompressed
            if (localCursor > centralOffset) {
                throw GfxException("E_ZIP_STRUCTURE", "\"$name\" runs past the central directory (truncated?)")
            }
            // sliceArray copies the payload, so the returned map does not share storage with the
            // archive bytes.
            val payload = bytes.sliceArray(lh until localCursor.toInt())
            // The CRC32 of the copied payload must equal the central directory value; any
            // difference means the bytes are corrupt.
            val realCrc = CRC32().also { it.update(payload) }.value
            if (realCrc != crc) throw GfxException("E_CRC", "\"$name\" is corrupt (CRC mismatch)")
            result[name] = payload
            // extraLen and commentLen are zero at this point, so the cursor advances by 46 plus
            // the name length.
            cursor += 46 + nameLen + extraLen + commentLen
        }
        // The last entry's data must end exactly at the central directory, so trailing bytes
        // between them are refused.
        if (localCursor != centralOffset) {
            throw GfxException("E_ZIP_STRUCTURE", "unaccounted bytes between the last entry and the central directory")
        }
        // The cursor must land on the end record, so directory bytes beyond the declared entries
        // are refused.
        if (cursor != eocd) {
            throw GfxException("E_ZIP_STRUCTURE", "central directory is longer than its entries")
        }
        // Any missing required entry is reported as E_MISSING_MANIFEST, whichever entry it is.
        for (required in requiredNames) {
            if (required !in result) throw GfxException("E_MISSING_MANIFEST", "required entry \"$required\" is missing")
        }
        return result
    }

    /**
     * Reads the tracking block into its ordered list of needs. The block must be an object, and
     * keys other than needs only add warnings. Absent or null needs gives an empty list. Otherwise
     * every element must be a string in allowedNeeds, and a repeat fails rather than being
     * dropped.
     */
    fun parseTrackingNeeds(v: Any?, trackingAllowlist: TrackingOptions, warnings: ArrayList<String>): List<Any?> {
        // JSON null is mapped to null first, so it fails with the same "must be an object" message
        // as a wrong type.
        val track = v.let { if (it == JSONObject.NULL) null else it } as? JSONObject
            ?: throw GfxException("E_TRACKING", "tracking must be an object")
        val keys = track.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            if (k != "needs") warnings += "tracking.$k is not a known parameter and was ignored"
        }
        val needsValue = track.opt("needs")
        val needsAbsent = needsValue == null || needsValue == JSONObject.NULL
        if (needsAbsent) return emptyList()
        val arr = if (needsValue is JSONArray) needsValue else null
            ?: throw GfxException("E_TRACKING", "tracking.needs must be an array")
        val needs = ArrayList<Any?>()
        for (i in 0 until arr.length()) {
            // get() is called only with indices below length(), so it always returns an element,
            // which may be JSONObject.NULL and then fails the String check.
            val slot = arr.get(i)
            if (slot !is String || slot !in trackingAllowlist.allowedNeeds) {
                throw GfxException(
                    "E_TRACKING",
                    "tracking.needs[$i] must be one of ${trackingAllowlist.allowedNeeds.joinToString(" | ")}, got ${JSONObject.wrap(slot)}",
                )
            }
            // The list is scanned linearly for repeats; for example, ["a", "a"] fails at index 1.
            if (slot in needs) throw GfxException("E_TRACKING", "tracking.needs[$i]: \"$slot\" is listed twice")
            needs += slot
        }
        return needs
    }

    /** True for a format 20/21 file whose mood block holds an exponent literal that overflows to infinity. */
    fun isOverflowingMoodFile(text: String): Boolean {
        // Only format versions 20 and 21 are matched; the lookahead refuses longer numbers such as
        // 200.
        val formatVersion = Pattern.compile("\"formatVersion\"\\s*:\\s*(?:20|21)(?![0-9.eE])").matcher(text)
        if (!formatVersion.find(0)) return false
        val mood = Pattern.compile("\"mood\"\\s*:\\s*\\{").matcher(text)
        if (!mood.find(0)) return false
        // the mood block runs from its opening brace to the first closing brace
        val open = mood.end() - 1
        var end = text.indexOf('}', open)
        if (end < 0) end = text.length
        // For example, "mood": {"holdMs": 1e309} puts 1e309 in the scanned text; it becomes
        // Infinity and the method returns true.
        for (num in "-?\\d+(\\.\\d+)?[eE][+-]?\\d+".toRegex().findAll(text.substring(open, end))) {
            if (num.value.toDouble().isInfinite()) return true
        }
        return false
    }

    /**
     * range holds [lo, hi]; parsePostFx uses this to clamp each postFx number and vector element
     * with a warning that uses Double.toString formatting.
     */
    fun clampDoubleArray(warnings: ArrayList<String>, value: Double, range: DoubleArray, label: String): Double {
        val hi = range[1]; val lo = range[0]
        val clamped = min(hi, max(lo, value))
        if (clamped != value) {
            warnings.add("$label=$value is outside [$lo, $hi] and was clamped to $clamped")
        }
        return clamped
    }

    fun asJsonArray(value: Any?, label: String): JSONArray {
        // Absent or null gives an empty array, so parseModel's loops run zero times and the count
        // limits pass.
        if (isAbsent(value)) return JSONArray()
        if (value !is JSONArray) throw GfxException("E_MODEL", "$label must be an array")
        return value
    }

    /**
     * Reads an integer-valued parameter as a Double from range [lo, hi, default]. Absent or null
     * returns the default unclamped. A present value must be a finite whole number, so 3.0 passes
     * and 3.5 fails, and it is then clamped with a warning; 250 with [1, 100] returns 100.0.
     * Anything else fails with E_PARTICLE.
     */
    fun readInt(context: ModelContext, path: String, json: JSONObject, warnings: ArrayList<String>, key: String): Double {
        val range = context.integerRanges.getValue(key) as DoubleArray
        val hi = range[1]; val lo = range[0]; val def = range[2]
        val v = json.opt(key).takeIf { it != JSONObject.NULL }
        if (v == null) return def
        if (v is Number) {
            val num = v
            if (num.toDouble().isFinite() && num.toDouble() == floor(num.toDouble())) {
                return warnings.clampWithWarning(num.toDouble(), lo, hi, "$path.$key")
            }
        }
        throw GfxException("E_PARTICLE", "$path.$key must be an integer, got ${JSONObject.wrap(v)}")
    }

    /**
     * A generic optional number: absent returns fallback untouched; otherwise reader validates the
     * value, round applies half-up rounding, and clamp maps it into range. Rounding comes before
     * clamping, so with round set and range [0, 4], 4.5 becomes 5 and then clamps to 4.
     */
    fun readNumber(
        reader: (Any?, String) -> Double,
        clamp: ClampFunction,
        value: Any?,
        range: DoubleArray,
        fallback: Double,
        label: String,
        round: Boolean,
    ): Double {
        if (isAbsent(value)) return fallback
        val numbered = reader.invoke(value, label)
        // floor(x + 0.5) rounds half up, so 2.5 becomes 3 and -2.5 becomes -2.
        val num = if (round) floor(numbered + 0.5) else numbered
        return clamp.invoke(num, range, label)
    }

    fun requireFiniteNumber(value: Any?, label: String): Double {
        // A non-number and a non-finite number fail with the same E_MODEL message, unlike
        // parseFiniteNumber, which tells them apart under E_VALUE.
        if (value is Number && value.toDouble().isFinite()) return value.toDouble()
        throw GfxException("E_MODEL", "$label must be a finite number")
    }

    /** Clamps [v] into [lo, hi], adding a warning when the value changed. */
    fun clampToRange(warnings: ArrayList<String>, v: Double, lo: Double, hi: Double, label: String): Double {
        // Uses the same message format as clampToPairRange, but takes lo and hi directly;
        // readClampedInt and parseStickerTiming call this overload.
        val c = min(hi, max(lo, v))
        if (c != v) warnings.add("$label=$v is outside [$lo, $hi] and was clamped to $c")
        return c
    }

    /**
     * Clamps against a Preset's minValue and maxValue; the message goes through formatNumber, so
     * 3.0 prints as 3 rather than 3.0.
     */
    fun clampToRangeObj(warnings: ArrayList<String>, v: Double, r: Preset, label: String): Double {
        val hi = r.maxValue; val lo = r.minValue
        val c = min(hi, max(lo, v))
        if (c != v) {
            warnings.add(
                "$label=${formatNumber(v)} is outside [${formatNumber(lo)}, ${formatNumber(hi)}] and was clamped to ${formatNumber(c)}"
            )
        }
        return c
    }

    /**
     * range holds [lo, hi]; the numbers are shown with Double.toString, so whole numbers print as
     * 1.0.
     */
    fun clampToPairRange(warnings: ArrayList<String>, v: Double, range: DoubleArray, label: String): Double {
        val hi = range[1]; val lo = range[0]
        val c = min(hi, max(lo, v))
        if (c != v) warnings.add("$label=$v is outside [$lo, $hi] and was clamped to $c")
        return c
    }

    /**
     * Reads one numeric game field. Absent or null yields track.defaultNumber, unclamped. A
     * non-number or a non-finite number fails with E_GAME. Otherwise the value is optionally
     * rounded and then clamped to [track.min, track.max].
     */
    fun readFieldValue(w: ArrayList<String>, raw: Any?, track: NamedTrack, label: String): Double {
        if (raw == null || raw == JSONObject.NULL) return track.defaultNumber
        if (raw !is Number) throw GfxException("E_GAME", "$label must be a finite number")
        if (!raw.toDouble().isFinite()) throw GfxException("E_GAME", "$label must be a finite number")
        var v = raw.toDouble()
        // The local named reversed holds track.round.
        val reversed = track.round; val start = track.min; val end = track.max
        // With track.round set, the value is rounded half up before clamping, e.g. 2.5 becomes
        // 3 and -2.5 becomes -2.
        if (reversed) v = floor(v + 0.5)
        // Example: min 1, max 5 and round set, with 7.4 as input, rounds to 7 and clamps to 5, and
        // the warning reads "=7 is outside [1, 5] and was clamped to 5".
        val c = min(end, max(start, v))
        if (c != v) w.add("$label=${formatNumber(v)} is outside [${formatNumber(start)}, ${formatNumber(end)}] and was clamped to ${formatNumber(c)}")
        return c
    }

    /**
     * Reads one mood number. Absent or null gives fallback, unclamped. A non-number or a
     * non-finite number fails as E_TRACKING with the value shown. Otherwise it is clamped to
     * range[0]..range[1] with a formatNumber message; e.g. 50 with range [100, 2000] returns 100.
     */
    fun readMoodValue(json: JSONObject, warnings: ArrayList<String>, key: String, range: DoubleArray, fallback: Double): Double {
        val value = json.opt(key).takeIf { it != JSONObject.NULL }
        if (value == null) return fallback
        if (value !is Number) throw GfxException("E_TRACKING", "mood.$key must be a finite number, got ${JSONObject.wrap(value)}")
        val num = value
        if (num.toDouble().isInfinite() || num.toDouble().isNaN()) throw GfxException("E_TRACKING", "mood.$key must be a finite number, got ${JSONObject.wrap(value)}")
        val lo = range[0]; val hi = range[1]
        val clamped = min(hi, max(lo, num.toDouble()))
        if (clamped != num.toDouble()) {
            warnings.add("mood.$key=${formatNumber(num.toDouble())} is outside [${formatNumber(lo)}, ${formatNumber(hi)}] and was clamped to ${formatNumber(clamped)}")
        }
        return clamped
    }

    /** Reads the sticker index for a game slot; a sticker serves one slot only and must use the "always" trigger. Returns -1 when the slot was absent. */
    fun readStickerIndex(count: Int, used: HashSet<Int>, stickers: ArrayList<LayerSpec>, value: Any?, label: String): Int {
        if (value == null || value == JSONObject.NULL) return -1
        if (value is Number) {
            val num = value
            // The value must be a finite whole number with 0 <= n < count. With count 4, 3 passes,
            // while 4, -1 and 1.5 all fall through to the failure below.
            if (num.toDouble().isFinite() && num.toDouble() == floor(num.toDouble()) && num.toDouble() >= 0.0 && num.toDouble() < count) {
                val index = num.toInt()
                // used is shared across every game slot in one parseGameConfig call, so a sticker
                // taken by one slot cannot serve another.
                if (!used.add(index)) {
                    throw GfxException("E_GAME", "$label: sticker $index is used twice by the game")
                }
                // Only a sticker whose trigger event is always can be driven by the game.
                if (stickers[index].trigger.event != "always") {
                    throw GfxException("E_GAME", "$label: sticker $index carries its own trigger (the game sets its visibility)")
                }
                return index
            }
        }
        // Reached for any non-number and for a number that is not a valid index.
        throw GfxException("E_GAME", "$label must be the index of one of the look's $count stickers")
    }

    /**
     * Absent or null returns fallback.toInt() without clamping. A present value must be a finite
     * whole number, else E_STICKER. It is then clamped to [lo, hi] with a warning and truncated to
     * Int, which is exact for whole values.
     */
    fun readClampedInt(json: JSONObject, label: String, warnings: ArrayList<String>, key: String, lo: Double, hi: Double, fallback: Double): Int {
        val value = json.opt(key).takeIf { it != JSONObject.NULL }
        if (value == null) return fallback.toInt()
        if (value !is Number) {
            throw GfxException("E_STICKER", "$label.$key must be an integer, got ${JSONObject.wrap(value)}")
        }
        val num = value
        if (!num.toDouble().isFinite() || num.toDouble() != floor(num.toDouble())) {
            throw GfxException("E_STICKER", "$label.$key must be an integer, got ${JSONObject.wrap(value)}")
        }
        return clampToRange(warnings, num.toDouble(), lo, hi, "$label.$key").toInt()
    }

    /** Parses the `game` block against its template and the look's stickers. */
    fun parseGameConfig(
        value: Any?,
        renderConfig: RenderConfig,
        stickers: ArrayList<LayerSpec>,
        warnings: ArrayList<String>,
    ): AnimationTemplate {
        val config = renderConfig.gameSchema
        val layers = renderConfig.scene.layers
        // A non-object fails before any key is read; parse only calls this for a present, non-null
        // game value.
        if (value !is JSONObject) throw GfxException("E_GAME", "game must be an object")
        // These are the fixed top-level keys. Each template name is also a top-level key, which
        // holds that template's own options.
        val allGame = listOf("template", "seed", "durationS", "lives", "difficulty", "start", "restart", "sprites", "score")
        // labels lists the template names: template must be one of them, and every one of them is
        // also a known top-level key.
        val labels = config.stages
        val defaults = config.defaults
        val rules = config.rules
        val labelsKeys = config.labels

        val known = allGame + labels
        // unknown keys are warned about and ignored
        for (key in value.keys()) {
            if (key !in known) warnings.add("game.$key is not a known parameter and was ignored")
        }
        val template = value.opt("template")
        if (template !is String || template !in labels) {
            throw GfxException("E_GAME", "game.template must be one of ${labels.joinToString(" | ")}")
        }

        // sub collects the string choices that parseOptions reads, keyed as "game.section.name";
        // the result reads them back, e.g. "game.start.event".
        val sub = HashMap<String, Any?>()

        val fieldValues = LinkedHashMap<String, Double>()
        // Each field track is read from the top-level game object under its own key and rounded
        // and clamped by readFieldValue.
        for (track in labelsKeys.getValue("fields") as Iterable<NamedTrack>) {
            val key = track.key
            fieldValues[key] = readFieldValue(warnings, if (value.has(key)) value.get(key) else null, track, "game.$key")
        }
        // difficulty, start and restart each go through parseOptions: numbers come back in the
        // returned maps, and choices are written into sub.
        val difficulty = parseOptions(config, warnings, layers, sub, value.opt("difficulty"), "difficulty", "game.difficulty")
        val start = parseOptions(config, warnings, layers, sub, value.opt("start"), "start", "game.start")
        val restart = parseOptions(config, warnings, layers, sub, value.opt("restart"), "restart", "game.restart")

        // claimed is shared by the item, single-slot and score readers, so no sticker serves two
        // game slots.
        val claimed = HashSet<Int>()
        val stickerCount = stickers.size
        val spritesRaw = value.opt("sprites")
        val sprites: JSONObject = when {
            spritesRaw == null || spritesRaw == JSONObject.NULL -> JSONObject()
            spritesRaw is JSONObject -> spritesRaw
            else -> throw GfxException("E_GAME", "game.sprites must be an object")
        }
        for (key in sprites.keys()) {
            if (key !in rules) warnings.add("game.sprites.$key is not a known parameter and was ignored")
        }
        val indices = LinkedHashMap<String, Int>()
        var items = IntArray(0)
        // rules lists the sprite slot names in order; item holds a list of sticker indices, and
        // every other slot holds a single index.
        for (key in rules) {
            if (key == "item") {
                val raw = if (sprites.has("item") && !sprites.isNull("item")) sprites.get("item") else JSONArray()
                if (raw !is JSONArray) throw GfxException("E_GAME", "game.sprites.item must be an array")
                // The item count is limited per template by defaults[template]; with a limit of 3,
                // a four-entry array fails.
                if (raw.length() > (defaults.getValue(template) as Number).toInt()) {
                    throw GfxException("E_GAME", "game.sprites.item has ${raw.length()} entries, at most ${defaults.getValue(template)} for $template")
                }
                // Each item slot claims its own sticker through readStickerIndex, so two items
                // cannot share one.
                items = IntArray(raw.length()) { slot ->
                    readStickerIndex(stickerCount, claimed, stickers, raw.get(slot), "game.sprites.item[$slot]")
                }
            } else {
                // An absent slot stores -1, which the required-slot check below tests for.
                indices[key] = readStickerIndex(stickerCount, claimed, stickers, if (sprites.has(key)) sprites.get(key) else null, "game.sprites.$key")
            }
        }
        // Each template lists its required slots: item needs a non-empty list, and every other
        // slot needs an index of 0 or more. getValue assumes each listed slot is also in rules.
        for (k in config.fieldsByName.getValue(template) as List<String>) {
            if (if (k == "item") items.isEmpty() else indices.getValue(k) < 0) {
                throw GfxException("E_GAME", "game.sprites.$k is required for $template")
            }
        }
        // The countdown sticker, when set, needs a sheet with at least config.height frames;
        // getValue assumes rules includes countdown.
        if (indices.getValue("countdown") >= 0) checkStickerFrames(stickers, indices.getValue("countdown"), config.height, "game.sprites.countdown")

        val scoreRaw = value.opt("score")
        var scoreSheet = -1
        // digits defaults to the first score track's default and only changes when a score block
        // is present.
        var digits = (labelsKeys.getValue("score") as List<NamedTrack>)[0].defaultNumber
        if (scoreRaw != null && scoreRaw != JSONObject.NULL) {
            if (scoreRaw !is JSONObject) throw GfxException("E_GAME", "game.score must be an object")
            for (key in scoreRaw.keys()) {
                if (key != "sheet" && key != "digits") warnings.add("game.score.$key is not a known parameter and was ignored")
            }
            // Once a score block is present, its sheet is required, even though the block itself
            // is optional.
            if (!scoreRaw.has("sheet") || scoreRaw.isNull("sheet")) throw GfxException("E_GAME", "game.score.sheet is required")
            scoreSheet = readStickerIndex(stickerCount, claimed, stickers, scoreRaw.get("sheet"), "game.score.sheet")
            // The score sheet must hold at least config.width frames.
            checkStickerFrames(stickers, scoreSheet, config.width, "game.score.sheet")
            digits = readFieldValue(warnings, if (scoreRaw.has("digits")) scoreRaw.get("digits") else null, (labelsKeys.getValue("score") as List<NamedTrack>)[0], "game.score.digits")
        }
        // parameters of other templates are warned about and ignored
        for (key in labels) {
            // Sections of templates other than the chosen one only add warnings.
            if (key != template && value.has(key)) warnings.add("game.$key is not used by template $template and was ignored")
        }
        // The chosen template's own section is read like the other option sections, with its
        // choices also going into sub.
        val opts = parseOptions(config, warnings, layers, sub, value.opt(template), template, "game.$template")
        // The as-casts rely on parseOptions storing Double for numeric fields; getValue on sub
        // needs start and restart to define an event choice, and balancePropAnchor falls back to
        // mouth when no balance choice was read.
        return AnimationTemplate(
            kind = template,
            seed = fieldValues.getValue("seed").toInt(),
            durationS = fieldValues.getValue("durationS"),
            lives = fieldValues.getValue("lives").toInt(),
            difficultyStart = difficulty.getValue("start") as Double,
            difficultyRampPerS = difficulty.getValue("rampPerS") as Double,
            startEvent = sub.getValue("game.start.event") as String,
            countdownS = start.getValue("countdownS") as Double,
            restartEvent = sub.getValue("game.restart.event") as String,
            restartAfterS = restart.getValue("afterS") as Double,
            sprites = indices,
            items = items,
            score = scoreSheet,
            digits = digits.toInt(),
            options = opts as Map<String, Double>,
            balancePropAnchor = sub["game.balance.propAnchor"] as String? ?: "mouth",
        )
    }

    /**
     * Reads a sticker's optional sheet block into ContourParams; absent or null means no sheet.
     * Each range array holds [lo, hi, default]. cols and rows are read first because frames is
     * capped by their product and defaults to it: with cols 4 and rows 2, frames defaults to 8,
     * and a given 10 clamps to 8.
     */
    fun parseStickerTiming(
        renderConfig: RenderConfig,
        warnings: ArrayList<String>,
        value: Any?,
        label: String,
    ): ContourParams? {
        if (value == null || value == JSONObject.NULL) return null
        val o = value as? JSONObject
            ?: throw GfxException("E_STICKER", "$label must be an object")
        val d = renderConfig.stickerLimits
        val cols = readClampedInt(o, label, warnings, "cols", d.colsRange[0], d.colsRange[1], d.colsRange[2])
        val rows = readClampedInt(o, label, warnings, "rows", d.rowsRange[0], d.rowsRange[1], d.rowsRange[2])
        val frames = readClampedInt(o, label, warnings, "frames", d.framesRange[0], min(d.framesRange[1], (cols * rows).toDouble()), (cols * rows).toDouble())   // a sheet cannot play more frames than it has cells
        // An absent or null fps takes the range default unclamped; a present one must be finite
        // and is clamped.
        val fps = if (o.opt("fps") == null || o.opt("fps") == JSONObject.NULL) {
            d.fpsRange[2]
        } else {
            val fpsNum = parseFiniteNumber(o.opt("fps"), "$label.fps")
            clampToRange(warnings, fpsNum, d.fpsRange[0], d.fpsRange[1], "$label.fps")
        }
        var loop = d.loop
        if (o.opt("loop") != null && o.opt("loop") != JSONObject.NULL) {
            // A present loop must be a JSON boolean; a number or a string fails with E_STICKER.
            loop = o.opt("loop") as? Boolean ?: throw GfxException("E_STICKER", "$label.loop must be true or false")
        }
        var phaseMs = d.phaseMsRange[2]
        if (o.opt("phaseMs") != null && o.opt("phaseMs") != JSONObject.NULL) {
            // the value is always checked, but only a looping sticker takes it
            val ph = parseFiniteNumber(o.opt("phaseMs"), "$label.phaseMs")
            // A non-looping sticker keeps the default phaseMs even when a valid value is given,
            // and no warning is added for it.
            if (loop) phaseMs = clampToRange(warnings, ph, d.phaseMsRange[0], d.phaseMsRange[1], "$label.phaseMs")
        }
        return ContourParams(cols, rows, frames, fps, loop, phaseMs)
    }

    // The parse entry point of ConfigValidator, which checks a preset file's format, version and
    // sections and builds a Preset2 from them.
  /**
   * Walks [root] against [config] and produces a [Preset2]. [hasLut] says whether the
   * file carries a `lut.png`; [layerFiles]/[stickerFiles]/[modelFiles]/[particleFiles]
   * name the optional artefact entries it really has. Everything is bounded by what
   * [config] names; invalid values are rejected, out-of-range numbers are clamped and noted.
   */
  fun parse(
      root: JSONObject,
      hasLut: Boolean,
      config: RenderConfig,
      layerFiles: Set<String>,
      stickerFiles: Set<String>,
      modelFiles: Set<String>,
      particleFiles: Set<String>,
  ): Preset2 {
    // lutSources lists the allowed values of lut.source, including the none value that a file
    // without a lut block gets.
    val lutSources = config.lutSources
    val format = root.opt("format")
    // opt returns Any?, so != compares by equals; a missing format, null or a non-string never
    // equals config.format and fails.
    if (format != config.format) {
      throwGfxException(
          "E_FORMAT",
          "format must be \"${config.format}\", got ${JSONObject.wrap(format)}",
      )
    }
    val versionValue = root.opt("formatVersion")
    // formatVersion must be a JSON number; 21.0 passes as 21, and 21.5 fails on the next check.
    val version = (versionValue as? Number)?.toDouble()
        ?: throwGfxException("E_VERSION", "formatVersion must be an integer")
    if (version.isNaN() || version.isInfinite() || version != floor(version)) {
      throwGfxException("E_VERSION", "formatVersion must be an integer")
    }
    // The version is matched against the supported list after each entry is truncated to an
    // integer.
    if (config.versions.none { it.toInt().toDouble() == version }) {
      throwGfxException(
          "E_VERSION",
          "formatVersion $versionValue is not supported by this reader " +
              "(supports ${config.versions.joinToString(", ")})",
      )
    }
    // Each newer format version carries every feature of the older ones, so each flag
    // below also holds for every version a later flag stands for.
    val physics = version.toInt() == config.modelPhysics.version
    // Example: a file at the physics version sets physics, which makes trackingAware, gaming and
    // every later flag true; a file at the tracking version leaves physics false but sets
    // trackingAware and everything after it.
    val trackingAware = version.toInt() == config.tracking.version || physics
    val gaming = version.toInt() == config.gameSpec.version || trackingAware
    val recordingSpec = config.renderSpec().recording
    // With no recording spec, only gaming can set recording.
    val recording = (recordingSpec != null && version.toInt() == recordingSpec.version) || gaming
    val picking = version.toInt() == config.pickers.version || recording
    val recorded = version.toInt() == config.renderSpec().version || picking
    // Trigger events; a tracking-aware reader adds the tracking events.
    val triggerEvents =
        if (trackingAware) config.faceMask.events + config.tracking.events
        else config.faceMask.events
    val withPostFx = version.toInt() == config.postFxDefaults.version || recorded
    val strict = version.toInt() == config.colorSpec.version || withPostFx
    val animated = version.toInt() == config.animParams.version || strict
    val grades = version.toInt() == config.lookParams.version || animated
    val tracked = version.toInt() == config.triggerSpec.version || grades
    val modeled = version.toInt() == config.faceMask.version || tracked
    // Models and the occluder are read from their own version on, or earlier when the
    // file actually carries them.
    val masked =
        version.toInt() == config.faceMask.version ||
            (tracked && (root.has("models") || root.has("occluder")))
    val beta = version.toInt() == config.betaVersion || modeled
    val fallback = version.toInt() == config.fallbackVersion || beta
    val composed = version.toInt() == config.legacyVersion || fallback
    // Tone parameter sets are chosen from the widest flag down: beta first, then fallback, then
    // the default set.
    val tone =
        if (beta) config.toneChoices
        else if (fallback) config.toneFallback
        else config.toneDefault
    val reshape =
        if (composed) config.reshapeChoices
        else config.reshapeDefault
    // notes is the single warnings list that every reader below appends to; it is returned inside
    // Preset2.
    val notes = ArrayList<String>()
    val id = readString(root, "id", 120) ?: ""
    val name = readString(root, "name", 120) ?: ""
    // author and minEngine are only type-checked here; their values are not kept.
    readString(root, "author", 120)
    readString(root, "minEngine", 32)
    // strict is passed as renderOnly, which decides whether region labels count as known keys for
    // every region.
    val tones = parseDefaults(config, notes, root, strict, "tone", tone)
    val reshapes = parseDefaults(config, notes, root, strict, "reshape", reshape)
    val regions = parseDefaults(config, notes, root, strict, "region", config.regionChoices)
    val regionObject = readObject(root, "region")
    // Builds one 3-vector per configured region. A present value is read only when the region is
    // disabled or the reader is strict; otherwise the defaults are copied and the value is
    // skipped, and parseDefaults has already reported such a key as unknown unless its label is
    // among regionChoices.
    val regionWeights =
        LinkedHashMap<String, DoubleArray>().apply {
          for (zone in config.regions) {
            val weights =
                if (regionObject.has(zone.label) && (!zone.enabled || strict)) {
                  val entry = regionObject.opt(zone.label)
                  if (entry !is JSONArray || entry.length() != 3) {
                    throwGfxException(
                        "E_VALUE",
                        "region.${zone.label} must be an array of 3 numbers",
                    )
                  }
                  DoubleArray(3) { index ->
                    val value = parseFiniteNumber(entry.opt(index), "region.${zone.label}[$index]")
                    // zone.score is the lower bound and zone.confidence the upper; with [0, 1],
                    // 1.3 becomes 1.0. This note omits the bounds, unlike the other clamp
                    // messages.
                    val clamped = min(zone.confidence, max(zone.score, value))
                    if (clamped != value) {
                      notes += "region.${zone.label}[$index]=$value was clamped to $clamped"
                    }
                    clamped
                  }
                } else {
                  zone.weights.copyOf()
                }
            put(zone.label, weights)
          }
        }
    // Absent or null lut becomes {"source": "none"}, and any other non-object fails with E_LUT.
    val lutObject =
        root.opt("lut").takeUnless { it == null || it == JSONObject.NULL } as? JSONObject
            ?: if (root.opt("lut") != null && root.opt("lut") != JSONObject.NULL) {
              throwGfxException("E_LUT", "lut must be an object")
            } else JSONObject().put("source", "none")
    val source =
        when (val sourceValue = lutObject.opt("source")) {
          // A null or missing source reads as none, which must then be one of lutSources to pass.
          null, JSONObject.NULL -> "none"
          is String -> sourceValue
          else ->
              throwGfxException(
                  "E_LUT",
                  "lut.source must be one of ${lutSources.joinToString(", ")}",
              )
        }
    if (source !in lutSources) {
      throwGfxException(
          "E_LUT",
          "lut.source must be one of ${lutSources.joinToString(", ")}",
      )
    }
    // Together with the next check this means: embedded if and only if the archive holds lut.png,
    // and any mismatch fails.
    if (source == "embedded" && !hasLut) {
      throwGfxException(
          "E_LUT",
          "lut.source is \"embedded\" but the file has no lut.png",
      )
    }
    if (source != "embedded" && hasLut) {
      throwGfxException(
          "E_LUT",
          "the file carries lut.png but lut.source is \"$source\" " +
              "(ambiguous \u2014 refusing to guess)",
      )
    }
    // A LUT name is read only for a builtin source and must be one of config.builtinLuts; every
    // other source stores an empty name.
    val builtin =
        if (source == "builtin") {
          val builtinName = lutObject.opt("name")
          if (builtinName !is String || builtinName !in config.builtinLuts) {
            throwGfxException(
                "E_LUT",
                "lut.name ${JSONObject.wrap(builtinName)} is not a built-in LUT " +
                    "(${config.builtinLuts.joinToString(", ")})",
            )
          }
          builtinName
        } else {
          ""
        }
    // Layers are read at the layer or sticker version, or when composed holds; otherwise the list
    // is empty and any layers key is skipped without a warning.
    val layers: ArrayList<BlendLayer> =
        if (version.toInt() == config.layerParams.version ||
            version.toInt() == config.stickerParams.version ||
            composed
        ) {
          val canon = config.layerParams
          val layerValue = root.opt("layers")
          val layersArray =
              when {
                layerValue == null || layerValue == JSONObject.NULL -> JSONArray()
                layerValue is JSONArray -> layerValue
                else -> throwGfxException("E_LAYER", "layers must be an array")
              }
          if (layersArray.length() > canon.maxCount) {
            throwGfxException(
                "E_LAYER",
                "${layersArray.length()} layers, at most ${canon.maxCount} allowed",
            )
          }
          // usedFiles belongs to this section only, so one layer file cannot be listed twice.
          val usedFiles = HashSet<Any>()
          ArrayList<BlendLayer>(layersArray.length()).also { list ->
            for (index in 0 until layersArray.length()) {
              val entry = layersArray.opt(index) as? JSONObject
                  ?: throwGfxException("E_LAYER", "layers[$index] must be an object")
              val typeValue = entry.opt("type")
              val type =
                  if (typeValue == null || typeValue == JSONObject.NULL) {
                    "texture"
                  } else {
                    // A non-string type fails with the same list of supported types as an unknown
                    // name.
                    typeValue as? String
                        ?: throwGfxException(
                            "E_LAYER",
                            "layers[$index].type ${JSONObject.wrap(typeValue)} is not supported " +
                                "(${canon.types.joinToString(", ")})",
                        )
                  }
              if (type !in canon.types) {
                throwGfxException(
                    "E_LAYER",
                    "layers[$index].type \"$type\" is not supported " +
                        "(${canon.types.joinToString(", ")})",
                )
              }
              val file = entry.opt("file")
              if (file !is String || file !in canon.files) {
                throwGfxException(
                    "E_LAYER",
                    "layers[$index].file must be one of ${canon.files.joinToString(", ")}",
                )
              }
              if (!usedFiles.add(file)) {
                throwGfxException("E_LAYER", "layers[$index].file \"$file\" is used twice")
              }
              // layerFiles holds the layer entry names actually in the archive, so a listed file
              // that was not packed fails here.
              if (file !in layerFiles) {
                throwGfxException("E_LAYER", "layers[$index].file \"$file\" is not in the file")
              }
              val blendValue = entry.opt("blend")
              val blend =
                  if (blendValue == null || blendValue == JSONObject.NULL) {
                    canon.defaultBlend
                  } else {
                    blendValue as? String
                        ?: throwGfxException(
                            "E_LAYER",
                            "layers[$index].blend " +
                                "${JSONObject.wrap(blendValue)} must be one of " +
                                canon.blends.joinToString(", "),
                        )
                  }
              if (blend !in canon.blends) {
                throwGfxException(
                    "E_LAYER",
                    "layers[$index].blend \"$blend\" must be one of " +
                        canon.blends.joinToString(", "),
                )
              }
              val opacity =
                  if (entry.has("opacity")) {
                    // has() is true for an explicit null, which then fails in parseFiniteNumber.
                    // Example: with range [0, 1], an opacity of 1.2 becomes 1.0 with a note.
                    val raw = parseFiniteNumber(entry.opt("opacity"), "layers[$index].opacity")
                    val clamped = min(canon.maxOpacity, max(canon.minOpacity, raw))
                    if (clamped != raw) {
                      notes +=
                          "layers[$index].opacity=$raw is outside " +
                              "[${canon.minOpacity}, ${canon.maxOpacity}] and was clamped to " +
                              clamped
                    }
                    clamped
                  } else {
                    canon.defaultOpacity
                  }
              // The trigger is parsed with tracked as its enabled flag, so below the tracked
              // version any trigger object is skipped and the defaults apply.
              list +=
                  BlendLayer(
                      type,
                      file,
                      blend,
                      opacity,
                      parseLayerBinding(
                          config,
                          tracked, triggerEvents, notes, entry.opt("trigger"),
                          "layers[$index].trigger",
                      ),
                  )
            }
          }
        } else {
          ArrayList()
        }
    val stickers: ArrayList<StickerSpec> =
        if (version.toInt() == config.stickerParams.version || composed) {
          val canon = config.stickerParams
          val stickerValue = root.opt("stickers")
          val stickersArray =
              when {
                stickerValue == null || stickerValue == JSONObject.NULL -> JSONArray()
                stickerValue is JSONArray -> stickerValue
                else -> throwGfxException("E_STICKER", "stickers must be an array")
              }
          if (stickersArray.length() > canon.maxStickers) {
            throwGfxException(
                "E_STICKER",
                "${stickersArray.length()} stickers, at most ${canon.maxStickers} allowed",
            )
          }
          val usedFiles = HashSet<Any>()
          ArrayList<StickerSpec>(stickersArray.length()).also { list ->
            for (index in 0 until stickersArray.length()) {
              val entry = stickersArray.opt(index) as? JSONObject
                  ?: throwGfxException("E_STICKER", "stickers[$index] must be an object")
              val file = entry.opt("file")
              if (file !is String || file !in canon.files) {
                throwGfxException(
                    "E_STICKER",
                    "stickers[$index].file must be one of ${canon.files.joinToString(", ")}",
                )
              }
              if (!usedFiles.add(file)) {
                throwGfxException("E_STICKER", "stickers[$index].file \"$file\" is used twice")
              }
              if (file !in stickerFiles) {
                throwGfxException(
                    "E_STICKER",
                    "stickers[$index].file \"$file\" is not in the file",
                )
              }
              val anchorValue = entry.opt("anchor")
              // Only a strict reader admits the anchorSet names, so isIris below can hold only when
              // strict or when canon.anchors already lists that name.
              val anchorChoices =
                  if (strict) {
                    canon.anchors + config.anchorSet.names
                  } else {
                    canon.anchors
                  }
              // An absent anchor becomes face, which must still pass the choice check below, so
              // face must be in canon.anchors.
              val anchor =
                  if (anchorValue == null || anchorValue == JSONObject.NULL) {
                    "face"
                  } else {
                    anchorValue as? String
                        ?: throwGfxException(
                            "E_STICKER",
                            "stickers[$index].anchor " +
                                "${JSONObject.wrap(anchorValue)} must be one of " +
                                anchorChoices.joinToString(", "),
                        )
                  }
              if (anchor !in anchorChoices) {
                throwGfxException(
                    "E_STICKER",
                    "stickers[$index].anchor \"$anchor\" must be one of " +
                        anchorChoices.joinToString(", "),
                )
              }
              val isScreen = anchor == "screen"
              val isIris = anchor in config.anchorSet.names
              // Landmarks start as a copy of canon.indices, so writing to a sticker's array leaves
              // the shared default unchanged.
              var landmarks = canon.indices.copyOf()
              val landmarksValue = entry.opt("landmarks")
              // Iris anchors do not accept landmarks; a present value fails before it is parsed.
              if (isIris && (landmarksValue != null && landmarksValue != JSONObject.NULL)) {
                throwGfxException(
                    "E_STICKER",
                    "stickers[$index].landmarks is not allowed with anchor $anchor",
                )
              }
              if (landmarksValue != null && landmarksValue != JSONObject.NULL) {
                if (landmarksValue !is JSONArray || landmarksValue.length() != 3) {
                  throwGfxException(
                      "E_STICKER",
                      "stickers[$index].landmarks must be an array of 3 landmark indices",
                  )
                }
                // Each landmark must be a whole number with 0 <= n < canon.maxLandmark; with
                // maxLandmark 10, 9 passes while 10 and 2.5 fail.
                landmarks =
                    IntArray(3) { lm ->
                      val value = landmarksValue.opt(lm)
                      val number = value as? Number
                      if (number == null ||
                          number.toDouble() != floor(number.toDouble()) ||
                          number.toDouble() < 0.0 ||
                          number.toDouble() >= canon.maxLandmark
                      ) {
                        throwGfxException(
                            "E_STICKER",
                            "stickers[$index].landmarks[$lm] must be an integer " +
                                "0..${canon.maxLandmark - 1}",
                        )
                      }
                      number.toInt()
                    }
              }
              // Limits and defaults depend on the anchor: screen, iris, or any other anchor.
              val centerLimits =
                  when {
                    isScreen -> canon.offsets
                    isIris -> config.anchorSet.offsets
                    else -> canon.levels
                  }
              val defaultCenter =
                  when {
                    isScreen -> canon.steps
                    isIris -> config.anchorSet.centerDefault
                    else -> canon.paths
                  }
              var center = defaultCenter.copyOf()
              val centerValue = entry.opt("center")
              if (centerValue != null && centerValue != JSONObject.NULL) {
                if (centerValue !is JSONArray || centerValue.length() != 2) {
                  throwGfxException(
                      "E_STICKER",
                      "stickers[$index].center must be an array of 2 numbers",
                  )
                }
                // Both center components are clamped to the same limits pair, each with its own
                // note.
                center =
                    DoubleArray(2) { component ->
                      clampToPairRange(
                          notes,
                          parseFiniteNumber(
                              centerValue.opt(component),
                              "stickers[$index].center[$component]",
                          ),
                          centerLimits,
                          "stickers[$index].center[$component]",
                      )
                    }
              }
              var width =
                  if (isScreen) canon.screenWidth else if (isIris) config.anchorSet.widthDefault else canon.width
              if (entry.has("width")) {
                width =
                    clampToPairRange(
                        notes,
                        parseFiniteNumber(entry.opt("width"), "stickers[$index].width"),
                        if (isScreen) canon.scales else if (isIris) config.anchorSet.scales else canon.curves,
                        "stickers[$index].width",
                    )
              }
              // The rotation default and range are the same for every anchor.
              var rotation = canon.spacing
              if (entry.has("rotation")) {
                rotation =
                    clampToPairRange(
                        notes,
                        parseFiniteNumber(entry.opt("rotation"), "stickers[$index].rotation"),
                        canon.rotations,
                        "stickers[$index].rotation",
                    )
              }
              var opacity = canon.opacity
              if (entry.has("opacity")) {
                opacity =
                    clampToPairRange(
                        notes,
                        parseFiniteNumber(entry.opt("opacity"), "stickers[$index].opacity"),
                        canon.colors,
                        "stickers[$index].opacity",
                    )
              }
              // text is only type-checked; nothing in the object is read.
              val textValue = entry.opt("text")
              if (textValue != null && textValue != JSONObject.NULL && textValue !is JSONObject) {
                throwGfxException("E_STICKER", "stickers[$index].text must be an object")
              }
              // Sheet timing is read only when grades holds; below that version sheet is ignored
              // and timing stays null.
              val timing =
                  if (grades) parseStickerTiming(
                      config,
                      notes,
                      entry.opt("sheet"), "stickers[$index].sheet",
                  )
                  else null
              // A sheet-driven sticker widens the trigger choices unless its timing is fixed.
              val stickerTriggers =
                  if (timing != null && !timing.fixed) config.faceMask.actions + config.lookParams.pool
                  else config.faceMask.actions
              // blend and clip are validated only by a strict reader; any other reader takes the
              // defaults whatever the file says.
              val blend = readChoice(entry, strict, index, "blend", config.anchorSet.blends, config.anchorSet.defaultBlend)
              val clip = readChoice(entry, strict, index, "clip", config.anchorSet.clips, config.anchorSet.defaultClip)
              // Any clip other than none, including a default one, requires an iris anchor.
              if (clip != "none" && !isIris) {
                throwGfxException(
                    "E_STICKER",
                    "stickers[$index].clip \"$clip\" needs an iris anchor " +
                        "(irisLeft / irisRight), not $anchor",
                )
              }
              // The sticker trigger is read under E_STICKER with stickerTriggers as its action
              // choices and tracked as its enabled flag.
              list +=
                  StickerSpec(
                      file,
                      anchor,
                      landmarks,
                      center,
                      width,
                      rotation,
                      opacity,
                      parseBinding(
                          config, tracked, triggerEvents, notes, entry.opt("trigger"),
                          "stickers[$index].trigger", "E_STICKER", stickerTriggers,
                      ),
                      timing,
                      blend,
                      clip,
                  )
            }
          }
        } else {
          ArrayList()
        }
    // The occluder defaults apply unchanged when the file is not masked.
    var occlusionOn = config.faceMask.enabled
    var headScale = config.faceMask.threshold
    // models is null, not empty, when unmasked; parseManifest treats a null list differently from
    // an empty one.
    val models: List<ModelAnchor>? =
        if (masked) {
          val canon = config.faceMask
          val modelValue = root.opt("models")
          val modelsArray =
              when {
                modelValue == null || modelValue == JSONObject.NULL -> JSONArray()
                modelValue is JSONArray -> modelValue
                else -> throwGfxException("E_MODEL", "models must be an array")
              }
          if (modelsArray.length() > canon.maxModels) {
            throwGfxException(
                "E_MODEL",
                "${modelsArray.length()} models, at most ${canon.maxModels} allowed",
            )
          }
          val usedFiles = HashSet<Any>()
          ArrayList<ModelAnchor>(modelsArray.length()).also { list ->
            for (index in 0 until modelsArray.length()) {
              val entry = modelsArray.opt(index) as? JSONObject
                  ?: throwGfxException("E_MODEL", "models[$index] must be an object")
              val file = entry.opt("file")
              if (file !is String || file !in canon.files) {
                throwGfxException(
                    "E_MODEL",
                    "models[$index].file must be one of ${canon.files.joinToString(", ")}",
                )
              }
              if (!usedFiles.add(file)) {
                throwGfxException("E_MODEL", "models[$index].file \"$file\" is used twice")
              }
              if (file !in modelFiles) {
                throwGfxException("E_MODEL", "models[$index].file \"$file\" is not in the file")
              }
              val anchor =
                  optionalChoice(
                      entry.opt("anchor"), canon.anchors, canon.anchors[0],
                      "models[$index].anchor",
                  )
              // Absent offset and rotation come back as zero vectors from clampToRangeList.
              val offset =
                  clampToRangeList(
                      notes, entry.opt("offset"), canon.offsetMin, canon.offsetMax,
                      "models[$index].offset",
                  )
              val rotation =
                  clampToRangeList(
                      notes, entry.opt("rotation"), canon.rotationMin, canon.rotationMax,
                      "models[$index].rotation",
                  )
              // An absent scale keeps canon.scaleDefault; a present one must be finite and is
              // clamped.
              var scale = canon.scaleDefault
              entry.opt("scale").takeIf { it != null && it != JSONObject.NULL }?.let {
                scale = clampToRange(
                    notes, requireFiniteNumber(it, "models[$index].scale"), canon.scaleRange,
                    "models[$index].scale",
                )
              }
              val triggerValue = entry.opt("trigger")
              // An absent trigger becomes an empty object, so event and action take their
              // defaults.
              val trigger =
                  when {
                    triggerValue == null || triggerValue == JSONObject.NULL -> JSONObject()
                    triggerValue is JSONObject -> triggerValue
                    else -> throwGfxException("E_MODEL", "models[$index].trigger must be an object")
                  }
              val event =
                  optionalChoice(
                      trigger.opt("event"), triggerEvents, canon.defaultEvent,
                      "models[$index].trigger.event",
                  )
              // A picking reader adds the pickers pool to the allowed actions.
              val action =
                  optionalChoice(
                      trigger.opt("action"),
                      if (picking) canon.actions + config.pickers.pool else canon.actions,
                      canon.defaultAction, "models[$index].trigger.action",
                  )
              val animationValue = entry.opt("animation")
              var animClip: String? = null
              var animLoop = true
              // A present animation must be an object whose clip is a string and whose loop is a
              // boolean; loop defaults to true.
              if (animationValue != null && animationValue != JSONObject.NULL) {
                if (animationValue !is JSONObject) {
                  throwGfxException("E_MODEL", "models[$index].animation must be an object")
                }
                val clipValue = animationValue.opt("clip")
                val loopValue = animationValue.opt("loop")
                if (clipValue != null && clipValue != JSONObject.NULL && clipValue !is String) {
                  throwGfxException("E_MODEL", "models[$index].animation.clip must be a string")
                }
                if (loopValue != null && loopValue != JSONObject.NULL && loopValue !is Boolean) {
                  throwGfxException(
                      "E_MODEL", "models[$index].animation.loop must be true or false",
                  )
                }
                val requestedClip = (clipValue as? String).orEmpty()
                animClip = ClipNames.resolve(canon.clipNames, requestedClip)
                animLoop = (loopValue as? Boolean) ?: true
              }
              // slot carries the geometry and trigger shared by both branches below.
              val slot =
                  ModelAnchor(
                      file, anchor, offset, rotation, scale, event, action, animClip, animLoop,
                  )
              if (picking) {
                // A grown model slot is read further by parseModel; the geometry above is shared.
                list +=
                    parseModel(
                        entry, trigger, slot, index, config.pickers, notes, ClampFunction(notes), NormalizeFinite,
                        if (physics) config.modelPhysics else null,
                    )
              } else {
                // An un-grown slot notes and ignores the keys only a grown slot reads.
                val populated = modelKeys + BIND_KEYS
                populated.forEach { key ->
                  if (entry.has(key)) {
                    notes += "models[$index].$key is not a known parameter and was ignored"
                  }
                }
                list += slot
              }
            }
          }
        } else {
          null
        }
    if (masked) {
      // The occluder is read in place: an absent block keeps the defaults, explicit
      // values are validated and clamped.
      val occluderValue = root.opt("occluder")
      val occluder =
          when (occluderValue) {
            null, JSONObject.NULL -> JSONObject()
            is JSONObject -> occluderValue
            else -> throwGfxException("E_MODEL", "occluder must be an object")
          }
      val enabledValue = occluder.opt("enabled")
      // A present enabled must be a JSON boolean; other types fail.
      if (enabledValue != null && enabledValue != JSONObject.NULL && enabledValue !is Boolean) {
        throwGfxException("E_MODEL", "occluder.enabled must be true or false")
      }
      val headScaleValue = occluder.opt("headScale")
      if (headScaleValue != null && headScaleValue != JSONObject.NULL) {
        // headScale changes only when the file gives a value, which is checked as finite and then
        // clamped.
        headScale = clampToRange(
            notes, requireFiniteNumber(headScaleValue, "occluder.headScale"),
            config.faceMask.headScaleRange, "occluder.headScale",
        )
      }
      // A non-boolean enabled has already failed, so this reduces to the given boolean or the
      // configured default.
      occlusionOn = (enabledValue as? Boolean) ?: config.faceMask.enabled
    }
    // Particles are read only when animated holds, against the particle entries in the archive;
    // each trigger goes through parseBinding under E_PARTICLE with the face-mask actions.
    val particles =
        if (animated) {
          parseParticles(root.opt("particles"), config.animParams, particleFiles, notes, { v, p -> parseBinding(config, tracked, triggerEvents, notes, v, p, "E_PARTICLE", config.faceMask.actions) })
        } else {
          emptyList()
        }
    if (!withPostFx && root.has("postFx")) {
      notes += "postFx is not a known parameter and was ignored"
    }
    // Without postFx support the defaults are still filled, so Preset2 always gets both a number
    // map and a vector.
    val (postFx, postFxLeakColor) =
        if (withPostFx) {
          parsePostFx(root.opt("postFx"), config.postFxDefaults, notes)
        } else {
          defaultPostFx(config.postFxDefaults)
        }
    // Parameter sets a reader without them does not know are noted and ignored; a reader
    // that knows them validates them against the render spec.
    val grown = HashMap<String, LayerMaps>()
    // stylize and screenFx follow the same rule: warn and use the defaults below the recorded
    // version, otherwise apply the overrides.
    for (block in listOf("stylize", "screenFx")) {
      if (!recorded && root.has(block)) {
        notes += "$block is not a known parameter and was ignored"
      }
      val params =
          if (recorded) {
            // recording is passed as extended, which enables the stylize extension modes,
            // parameters and reveal.
            applyOverrides(root.opt(block), config.renderSpec(), block, notes, recording)
          } else {
            collectParams(config.renderSpec(), block)
          }
      grown[block] = params
    }
    // The minigame block is read only by a reader that knows it; others note and ignore it.
    if (!gaming && root.has("game")) {
      notes += "game is not a known parameter and was ignored"
    }
    // An explicit null game block yields no game, just like an absent one.
    val game = if (gaming && root.has("game") && !root.isNull("game")) {
      parseGameConfig(root["game"], config, stickers, notes)
    } else {
      null
    }
    // Tracking declarations are read only by a tracking-aware reader; others note and
    // ignore them.
    for (block in listOf("tracking", "mood")) {
      if (!trackingAware && root.has(block)) {
        notes += "$block is not a known parameter and was ignored"
      }
    }
    val trackingBlock = root.opt("tracking")
    val moodBlock = root.opt("mood")
    // Tracking and mood are null when the reader is not tracking-aware or when the block is absent
    // or null.
    val declaredTracking =
      if (trackingAware && trackingBlock != null && trackingBlock != JSONObject.NULL)
        parseTrackingNeeds(trackingBlock, config.tracking, notes)
      else null
    val declaredMood =
      if (trackingAware && moodBlock != null && moodBlock != JSONObject.NULL)
        parseMood(moodBlock, config.tracking, notes)
      else null
    // The arguments are positional, so this order must match Preset2's constructor.
    return Preset2(
      id,
      name,
      tones,
      reshapes,
      regions,
      regionWeights,
      source,
      builtin,
      notes,
      version.toInt(),
      layers,
      stickers,
      models,
      occlusionOn,
      headScale,
      particles,
      postFx,
      postFxLeakColor,
      grown.getValue("stylize"),
      grown.getValue("screenFx"),
      game,
      declaredTracking,
      declaredMood,
    )
  }

    /**
     * Extends a plain ModelAnchor with the fields a picking reader knows: springs, clips, idle
     * clip, the playClip trigger, material, bind settings, lossFade and credits. Limits and
     * defaults come from s, and numbers go through parseNumber and clampVal inside readNumber and
     * readMappedVec3. A non-null texture enables the matcap fields and binding. Geometry, event
     * and action are copied from anchor unchanged.
     */
    fun parseModel(
        obj: JSONObject, trigger: JSONObject, anchor: ModelAnchor, idx: Int,
        s: SceneSettings, warnings: ArrayList<String>, clampVal: ClampFunction,
        parseNumber: ReaderFunction, texture: TextureEffectConfig?,
    ): ModelAnchor {
        // Springs.
        val springsArr = asJsonArray(obj.opt("springs"), "models[$idx].springs")
        // The number of spring chains is limited to s.substeps.
        if (springsArr.length() > s.substeps) configError("E_MODEL", "models[$idx].springs has ${springsArr.length()} chains, at most ${s.substeps} allowed")
        val springs = ArrayList<SpringChain>(springsArr.length())
        for (k in 0 until springsArr.length()) {
            val path = "models[$idx].springs[$k]"
            val sp = springsArr.opt(k) as? JSONObject ?: configError("E_MODEL", "$path must be an object")
            // With required set, resolvePath returns a string or throws, which the !! relies on.
            val root = resolvePath(s, sp.opt("rootJoint"), "$path.rootJoint", true)!!
            val tip = resolvePath(s, sp.opt("tipJoint"), "$path.tipJoint", false)
            springs += SpringChain(
                root, tip,
                readNumber(parseNumber, clampVal, sp.opt("stiffness"), s.stiffnessRange, s.stiffnessDefault, "$path.stiffness", false),
                readNumber(parseNumber, clampVal, sp.opt("damping"), s.dampingRange, s.dampingDefault, "$path.damping", false),
                readMappedVec3(clampVal, parseNumber, sp.opt("gravity"), s.gravityRange, s.gravityDefault, "$path.gravity"),
                readNumber(parseNumber, clampVal, sp.opt("radius"), s.radiusRange, s.radiusDefault, "$path.radius", false),
                readNumber(parseNumber, clampVal, sp.opt("maxAngleDeg"), s.maxAngleRange, s.maxAngleDefault, "$path.maxAngleDeg", false),
            )
            // Keys are sorted so the warnings come out in a fixed order whatever the JSON key
            // order.
            for (key in sp.keys().asSequence().sorted())
                if (key !in (setOf("rootJoint", "tipJoint") + SceneSettings.PHYSICS_KEYS))
                    warnings += "$path.$key is not a known parameter and was ignored"
        }

        // Clips: their names, and whether each one loops.
        val clipsArr = asJsonArray(obj.opt("clips"), "models[$idx].clips")
        // The number of clips is limited to s.layerCount.
        if (clipsArr.length() > s.layerCount)
            configError("E_MODEL", "models[$idx].clips has ${clipsArr.length()} entries, at most ${s.layerCount} allowed")
        val clips = ArrayList<NamedFlag>(clipsArr.length())
        val seen = HashSet<String>()
        for (k in 0 until clipsArr.length()) {
            val path = "models[$idx].clips[$k]"
            val clip = clipsArr.opt(k) as? JSONObject ?: configError("E_MODEL", "$path must be an object")
            val name = resolvePath(s, clip.opt("name"), "$path.name", true)!!
            // Clip names must be unique within a model.
            if (!seen.add(name)) configError("E_MODEL", "$path.name \"$name\" is listed twice")
            val loopOpt = clip.opt("loop")
            if (!isAbsent(loopOpt) && loopOpt !is Boolean) configError("E_MODEL", "$path.loop must be true or false")
            // An absent loop means the clip does not loop.
            clips += NamedFlag(name, loopOpt as? Boolean ?: false)
        }

        // Idle clip: has to be one of the clips and loop. It replaces `animation`.
        val idleClip = resolvePath(s, obj.opt("idleClip"), "models[$idx].idleClip", false)
        var anchorAnim = anchor.animation
        if (idleClip != null) {
            // Example: clips [{name idle, loop false}] with idleClip idle fails, because the named
            // clip must exist and loop.
            if (clips.firstOrNull { it.name == idleClip }?.enabled != true)
                configError("E_MODEL", "models[$idx].idleClip \"$idleClip\" must be a clips entry with loop true")
            // The older animation value is dropped with a warning whenever an idle clip is set.
            if (anchorAnim != null) {
                warnings += "models[$idx].animation is ignored (idleClip is set)"
                anchorAnim = null
            }
        }

        // The clip of a playClip trigger has to be one of the model's clips.
        var playClip: String? = null
        var crossfade = 0.0
        // Only the playClip action reads trigger.clip; it is required and must name one of this
        // model's clips.
        if (anchor.action == "playClip") {
            playClip = resolvePath(s, trigger.opt("clip"), "models[$idx].trigger.clip", true)!!
            if (clips.none { it.name == playClip })
                configError("E_MODEL", "models[$idx].trigger.clip \"$playClip\" is not in models[$idx].clips")
            // crossfadeMs is read only for playClip; every other action keeps 0.0.
            crossfade = readNumber(parseNumber, clampVal, trigger.opt("crossfadeMs"), s.crossfadeRange, s.crossfadeDefault, "models[$idx].trigger.crossfadeMs", false)
        }

        // Material. The matcap fields are only read when there is a texture entry.
        var material = s.toRenderState()
        // The also-block fails for a non-object before the cast, so the cast to JSONObject? only
        // sees an object.
        val matObj = if (isAbsent(obj.opt("material"))) null else obj.opt("material").also {
            if (it !is JSONObject) configError("E_MODEL", "models[$idx].material must be an object")
        } as JSONObject?
        if (matObj != null) {
            val mp = "models[$idx].material"
            val shading = if (isAbsent(matObj.opt("shading"))) s.defaultShading else {
                val v = matObj.opt("shading")
                if (v !is String || v !in s.shadingModes) configError("E_MODEL", "$mp.shading ${JSONObject.wrap(v)} must be one of ${s.shadingModes.joinToString(", ")}")
                v
            }
            // toonSteps and matcap are rounded half up. Without a texture config, matcap is -1 and
            // matcapAmount is 0.0 whatever the input, and their keys count as unknown below.
            material = MaterialParams(
                shading = shading,
                toonSteps = readNumber(parseNumber, clampVal, matObj.opt("toonSteps"), s.toonStepsRange, s.toonStepsDefault.toDouble(), "$mp.toonSteps", true).toInt(),
                rimColor = readMappedVec3(clampVal, parseNumber, matObj.opt("rimColor"), s.rimColorRange, s.rimColorDefault, "$mp.rimColor"),
                rimPower = readNumber(parseNumber, clampVal, matObj.opt("rimPower"), s.rimPowerRange, s.rimPowerDefault, "$mp.rimPower", false),
                rimAmount = readNumber(parseNumber, clampVal, matObj.opt("rimAmount"), s.rimAmountRange, s.rimAmountDefault, "$mp.rimAmount", false),
                emissive = readMappedVec3(clampVal, parseNumber, matObj.opt("emissive"), s.emissiveRange, s.emissiveDefault, "$mp.emissive"),
                emissiveStrength = readNumber(parseNumber, clampVal, matObj.opt("emissiveStrength"), s.emissiveStrengthRange, s.emissiveStrengthDefault, "$mp.emissiveStrength", false),
                sceneLight = readNumber(parseNumber, clampVal, matObj.opt("sceneLight"), s.sceneLightRange, s.sceneLightDefault, "$mp.sceneLight", false),
                matcap = if (texture == null) -1
                else readNumber(parseNumber, clampVal, matObj.opt("matcap"), texture.matcapRange, texture.matcapDefault, "$mp.matcap", true).toInt(),
                matcapAmount = if (texture == null) 0.0
                else readNumber(parseNumber, clampVal, matObj.opt("matcapAmount"), texture.matcapAmountRange, texture.matcapAmountDefault, "$mp.matcapAmount", false),
            )
            val knownKeys = if (texture == null) SceneSettings.MATERIAL_KEYS else SceneSettings.MATERIAL_KEYS + TextureEffectConfig.MATCAP_KEYS
            for (key in matObj.keys().asSequence().sorted())
                if (key !in knownKeys)
                    warnings += "$mp.$key is not a known parameter and was ignored"
        }

        // Binding parameters only apply with a texture entry; otherwise they are reported as unknown.
        val bind: String
        val bindOffset: Double
        if (texture != null) {
            // An absent bind takes the texture default; a present one must be one of
            // texture.bindModes.
            bind = if (isAbsent(obj.opt("bind"))) texture.defaultBind else {
                val v = obj.opt("bind")
                if (v !is String || v !in texture.bindModes)
                    configError("E_MODEL", "models[$idx].bind ${JSONObject.wrap(v)} must be one of ${texture.bindModes.joinToString(", ")}")
                v
            }
            bindOffset = readNumber(parseNumber, clampVal, obj.opt("bindOffsetCm"), texture.bindOffsetRange, texture.bindOffsetDefault, "models[$idx].bindOffsetCm", false)
        } else {
            // Without a texture config the bind keys only add warnings, and the model binds rigid
            // with no offset.
            for (key in BIND_KEYS) if (obj.has(key))
                warnings += "models[$idx].$key is not a known parameter and was ignored"
            bind = "rigid"
            bindOffset = 0.0
        }

        val lossFadeOpt = obj.opt("lossFade")
        if (!isAbsent(lossFadeOpt) && lossFadeOpt !is Boolean)
            configError("E_MODEL", "models[$idx].lossFade must be true or false")
        // An absent lossFade takes s.enabled; a present one must be a JSON boolean.
        val lossFade = if (isAbsent(lossFadeOpt)) s.enabled else lossFadeOpt as Boolean

        val credits = if (isAbsent(obj.opt("credits"))) null else {
            // Every known credits field is stored; a missing one as "".
            val o = obj.opt("credits")
            if (o !is JSONObject) configError("E_MODEL", "models[$idx].credits must be an object")
            val path = "models[$idx].credits"
            val licence = "licence"
            val values = HashMap<String, String>()
            // s.events lists the credit field names. licence must be a non-empty string, and every
            // other field is cut to s.creditsFilter characters.
            for (e in s.events) {
                val v = o.opt(e)
                if (isAbsent(v)) {
                    if (e == licence) configError("E_MODEL", "$path.$licence is required")
                    values[e] = ""
                } else {
                    if (v !is String) configError("E_MODEL", "$path.$e must be a string")
                    if (e == licence && v.isEmpty()) configError("E_MODEL", "$path.$licence is required")
                    values[e] = v.take(s.creditsFilter)
                }
            }
            for (key in o.keys().asSequence().sorted())
                if (key !in s.events)
                    warnings += "$path.$key is not a known parameter and was ignored"
            // getValue assumes s.events contains author, source and licence.
            Credits(values.getValue("author"), values.getValue("source"), values.getValue("licence"))
        }
        // visible is carried over from anchor. The default-material test uses Arrays.equals for
        // the vector fields, because == on DoubleArray compares identity.
        return ModelAnchor(
            file = anchor.file, anchor = anchor.anchor, offset = anchor.offset,
            rotation = anchor.rotation, scale = anchor.scale, event = anchor.event,
            action = anchor.action, animation = anchorAnim, visible = anchor.visible,
            springs = springs, clips = clips, idleClip = idleClip,
            playClip = playClip, crossfadeMs = crossfade,
            // A material equal to the defaults is not stored.
            material = if (material.shading == s.defaultShading && material.toonSteps == s.toonStepsDefault
                && Arrays.equals(material.rimColor, s.rimColorDefault) && material.rimPower == s.rimPowerDefault
                && material.rimAmount == s.rimAmountDefault && Arrays.equals(material.emissive, s.emissiveDefault)
                && material.emissiveStrength == s.emissiveStrengthDefault && material.sceneLight == s.sceneLightDefault
                && material.matcap == -1 && material.matcapAmount == 0.0) null else material,
            credits = credits, lossFade = lossFade, bind = bind, bindOffset = bindOffset,
        )
    }

    /// Reads the `mood` block.
    fun parseMood(o: Any?, s: MoodSettings, warnings: ArrayList<String>): MoodParams {
        // parse calls this only for a present, non-null value; any non-object fails with
        // E_TRACKING.
        val obj = o as? JSONObject ?: configError("E_TRACKING", "mood must be an object")
        for (key in obj.keys())
            if (key != "holdMs" && key != "switchMarginPct")
                warnings += "mood.$key is not a known parameter and was ignored"
        // Both values are clamped as Double and then narrowed to Float.
        return MoodParams(
            readMoodValue(obj, warnings, "holdMs", s.holdMsRange, s.holdMsDefault).toFloat(),
            readMoodValue(obj, warnings, "switchMarginPct", s.switchMarginPctRange, s.switchMarginPctDefault).toFloat(),
        )
    }

    /**
     * The steps must run in this order: the archive layout, then the manifest text, then the
     * version gates and size caps, then parse, and only then the image and model checks, which
     * need the parsed preset to know which entries are referenced.
     */
    fun parseManifest(bs: ByteArray, g: GameContext): ParsedLook {
        val version = g.version;val entryLimit = g.entryLimit;val layerDefaults = g.layerDefaults;val modeConfig = g.modeConfig
        val faceMask = g.faceMask;val renderParams = g.renderParams;val topLevel = g.topLevel;val lutSize = g.lutSize;val modelContext = g.modelContext
        // getValue on manifest.json below assumes it is among the required entries that
        // readGfxArchive insists on.
        val files = readGfxArchive(bs, g)
        val text = try {
            // With REPORT, a malformed or unmappable byte sequence throws instead of being
            // replaced, so only strict UTF-8 gets through.
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(files.getValue("manifest.json"))).toString()
        } catch (e: CharacterCodingException) {
            Errors.throwGfxException("E_MANIFEST_JSON", "manifest.json is not valid UTF-8 JSON")
        }
        // A forbidden numeric value (a number that overflows to Infinity) is reported under the
        // code of the section it sits in.
        val root = try { JSONObject(text) } catch (e: JSONException) {
            // The JSON parser's error is recognised by its message text; only a non-finite number
            // gets a section-specific code.
            if (e.message?.contains("Forbidden numeric value") == true) when {
                // postFx is only looked at for the formatVersions the first pattern lists; then
                // stylize -> E_STYLIZE, screenFx -> E_SCREENFX, game -> E_GAME, mood -> E_TRACKING.
                Regex("\"formatVersion\"\\s*:\\s*(?:1[36789]|2[01])(?![0-9.eE])").find(text) != null && Regex("\"postFx\"\\s*:\\s*\\{").find(text).let { m ->
                    m != null && run { val close = text.indexOf('}', m.range.last).let { if (it < 0) text.length else it }
                        text.substring(m.range.last, close).let { section ->
                            Regex("-?\\d+(\\.\\d+)?[eE][+-]?\\d+").findAll(section).any { it.value.toDouble().isInfinite() }
                        } }
                } -> Errors.throwGfxException("E_POSTFX", "a postFx value is not finite")
                // The checks are tried in order and the first match decides the code, so a file
                // with overflowing numbers in both postFx and game reports E_POSTFX.
                containsInfiniteNumber(text, "stylize") -> Errors.throwGfxException("E_STYLIZE", "a stylize value is not finite")
                containsInfiniteNumber(text, "screenFx") -> Errors.throwGfxException("E_SCREENFX", "a screenFx value is not finite")
                hasOverflowingNumber(text) -> Errors.throwGfxException("E_GAME", "a game value is not finite")
                isOverflowingMoodFile(text) -> Errors.throwGfxException("E_TRACKING", "a mood value is not finite")
                else -> Errors.throwGfxException("E_VALUE", "a value is not finite")
            }
            // Any other JSON syntax error is reported as E_MANIFEST_JSON.
            Errors.throwGfxException("E_MANIFEST_JSON", "manifest.json is not valid UTF-8 JSON")
        }

        val fv = root.opt("formatVersion")
        // legacy holds only when formatVersion equals topLevel.version exactly.
        val legacy = fv is Number && fv.toDouble() == topLevel.version.toDouble()

        // Which gated entries the file carries, per gate.
        val v2Extra = files.keys.filter { it in topLevel.entryNames }
        val v3Extra = files.keys.filter { it in renderParams.entryNames }
        val v4Extra = files.keys.filter { it in faceMask.entryNames }
        val v5Extra = files.keys.filter { it in modelContext.entryNames }

        // The formatVersions that allow particle entries.
        val v5 = when {
            // A non-numeric formatVersion makes v5 false, so any particle entry in the archive
            // fails on the next check.
            fv !is Number -> false
            fv.toDouble() == modelContext.version.toDouble() || fv.toDouble() == g.sceneSpec.version.toDouble() || fv.toDouble() == g.scenePatch.version.toDouble() ||
                fv.toDouble() == modeConfig.version.toDouble() || fv.toDouble() == g.effectSpec.version.toDouble() || (modeConfig.variant?.version?.toDouble().let { it != null && fv.toDouble() == it }) ||
                fv.toDouble() == g.overlaySpec.version.toDouble() || fv.toDouble() == g.motionSpec.version.toDouble() || fv.toDouble() == g.extendedSpec.version.toDouble() -> true
            else -> false
        }
        if (!v5 && v5Extra.isNotEmpty())
            Errors.throwGfxException("E_EXTRA_ENTRY", "entry \"${v5Extra[0]}\" is only allowed in a formatVersion ${modelContext.version} file")

        // v4 holds at the layer default and layer revision versions, and at every version that v5
        // covers.
        val v4 = when {
            fv !is Number -> false
            fv.toDouble() == layerDefaults.version.toDouble() || fv.toDouble() == g.layerRevision.version.toDouble() -> true
            v5 -> true
            else -> false
        }
        // v3 means the file is treated as carrying models: either its version is the face-mask
        // version, or it is a v4 file that actually has model entries.
        val v3 = fv is Number && (fv.toDouble() == faceMask.version.toDouble() || (v4 && v4Extra.isNotEmpty()))
        val animated = when {
            fv !is Number -> false
            // animated holds for its own versions, and also whenever v3 or v4 holds.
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
            // A v4 file without models is capped by layerDefaults.maxBytes; every other animated
            // file without models uses the animated byte cap.
            val byteCap = if (v4) layerDefaults.maxBytes else g.animatedLimits().maxBytes
            if (bs.size > byteCap)
                Errors.throwGfxException("E_TOO_LARGE", "file is ${bs.size} bytes, cap $byteCap for a formatVersion $fv file${if (v4) " without a model" else ""}")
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
            // A file with models gets the particle limit's larger entry cap when v5 holds.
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

        // parse gets the archive's entry names grouped by gate: the v2 names as layer files, v3 as
        // sticker files, v4 as model files and v5 as particle files.
        var preset = parse(root, files.containsKey("lut.png"), g, v2Extra.toSet(), v3Extra.toSet(), v4Extra.toSet(), v5Extra.toSet())

        val lutFile = files["lut.png"]
        if (lutFile != null) {
            // An embedded LUT must be lutSize by lutSize pixels, RGB (colour type 2), 8-bit and
            // not interlaced.
            val lutHeader = readPngHeader("E_LUT", lutFile)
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
        if (legacy || animated) {
            // Every layer entry in the archive must be referenced by a layer, and every referenced
            // layer must pass the PNG checks.
            val referenced = preset.layers.map { it.file }.toSet()
            for (entry in v2Extra) if (entry !in referenced)
                Errors.throwGfxException("E_LAYER", "entry \"$entry\" is not referenced by manifest.layers")
            for (layer in preset.layers) {
                val bytes = files.getValue(layer.file)
                val header = readPngHeader("E_LAYER", bytes)
                if (header.colourType() != 6 || header.bitDepth() != 8)
                    Errors.throwGfxException("E_LAYER", "${layer.file} must be 8-bit RGBA (PNG colour type 6), got type ${header.colourType()} ${header.bitDepth()}-bit")
                if (header.interlace != 0) Diagnostics.throwEntryError(layer.file, ": interlaced PNGs are not supported", "E_LAYER")
                // A layer image must be square, with a side from the legacy limits' list.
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
            for (sticker in preset.stickers) {
                val bytes = files.getValue(sticker.file)
                val header = readPngHeader("E_STICKER", bytes)
                if (header.colourType() != 6 || header.bitDepth() != 8)
                    Errors.throwGfxException("E_STICKER", "${sticker.file} must be 8-bit RGBA (PNG colour type 6), got type ${header.colourType()} ${header.bitDepth()}-bit")
                if (header.interlace != 0) Diagnostics.throwEntryError(sticker.file, ": interlaced PNGs are not supported", "E_STICKER")
                if (header.width() < g.animatedLimits().minSide || header.width() > g.animatedLimits().maxSide || header.height() < g.animatedLimits().minSide || header.height() > g.animatedLimits().maxSide)
                    Errors.throwGfxException("E_STICKER", "${sticker.file} sides must be ${g.animatedLimits().minSide}..${g.animatedLimits().maxSide} px, got ${header.width()}x${header.height()}")
                // A sticker without a sheet is a single image and skips the cell checks.
                sticker.sheet?.let { sheet ->
                    if (header.width() % sheet.columns != 0L || header.height() % sheet.rows != 0L)
                        Errors.throwGfxException("E_STICKER", "${sticker.file}: ${header.width()}x${header.height()} px does not divide into ${sheet.columns} x ${sheet.rows} cells")
                    // Example: a 512x256 sheet with 4 columns and 2 rows gives 128x128 px cells,
                    // which must meet the minimum cell side.
                    val cw = header.width() / sheet.columns; val ch = header.height() / sheet.rows
                    if (cw < g.sheetLimits().minCellSide || ch < g.sheetLimits().minCellSide)
                        Errors.throwGfxException("E_STICKER", "${sticker.file}: cells are ${cw}x$ch px, each side must be >= ${g.sheetLimits().minCellSide} px")
                }
                stickerFiles[sticker.file] = bytes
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
            // Particle sheets follow the same rules as sticker sheets, with the particle limits.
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
                // Columns and rows come from the emitter's cols and rows, so the sheet must divide
                // evenly into that grid.
                if (header.width() % nx != 0L || header.height() % ny != 0L)
                    Errors.throwGfxException("E_PARTICLE", "${part.file}: ${header.width()}x${header.height()} px does not divide into $nx x $ny cells")
                val cw = header.width() / nx; val ch = header.height() / ny
                if (cw < p.minCellSide || ch < p.minCellSide)
                    Errors.throwGfxException("E_PARTICLE", "${part.file}: cells are ${cw}x$ch px, each side must be >= ${p.minCellSide} px")
                particleFiles[part.file] = bytes
            }
        }

        // Each accepted model keeps its GLB bytes: the render thread reads the vertex data from them (ModelLoader).
        val modelGlbs = LinkedHashMap<String, Pair<ColorParams, ByteArray>>()
        // Models that were dropped, with their reason codes; a dropped model is a warning, not fatal.
        val modelDropped = mutableListOf<Pair<String, String>>()
        val validatedModels = preset.models
        // A file treated as carrying models whose manifest has no models key fails, naming the
        // first model entry found.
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
                // A ModelParseException keeps its own code; any other Throwable becomes
                // E_MODEL_PARSE with its toString as the reason.
                val parsed = try { ScopedSource(ModelParser.parse(bytes)) } catch (e: ModelParseException) { PresetError(e.code, e.message ?: "") } catch (e: Throwable) { PresetError("E_MODEL_PARSE", e.toString()) }
                when (parsed) {
                    is ScopedSource -> {
                        // Model content is validated only from the version given by
                        // g.modelCheck(); older files accept any model that parses.
                        val code = if (preset.version >= g.modelCheck().minVersion)
                            validateModel(parsed.basis, model, g.modelCheck().limit) else null
                        if (code == null) { acceptedModels.add(model); modelGlbs[model.file] = Pair(parsed.basis, bytes) }
                        else {
                            // A dropped model is recorded both as a code and file pair and as a
                            // public warning.
                            modelDropped.add(Pair(code.first, model.file))
                            publicWarnings.add("${code.first}: model ${model.file} was dropped (${code.second})")
                        }
                    }
                    is PresetError -> {
                        modelDropped.add(Pair(parsed.code, model.file))
                        publicWarnings.add("${parsed.code}: model ${model.file} was dropped (${parsed.message})")
                    }
                }
            }
            // Only the accepted models stay referenced.
            preset = preset.copy(models = acceptedModels, warnings = publicWarnings)
        }

    // The maps hold only entries that were referenced and accepted; lutFile and thumb may be null.
    return ParsedLook(preset, lutFile, layerFiles, stickerFiles, thumb, modelGlbs, modelDropped, particleFiles)
    }


    /** Read the IHDR fields of a PNG; fails under [path] when [bytes] is not a PNG or does not start
     *  with IHDR. */
    fun readPngHeader(path: String, bytes: ByteArray): FrameTiming {
        // 33 bytes cover the 8-byte signature, the 4-byte length, the 4-byte type, the 13-byte
        // IHDR data and its 4-byte CRC.
        if (bytes.size < 33 || !(0 until 8).all { bytes[it] == PNG_SIGNATURE[it] }) {
            throw GfxException(path, "not a PNG")
        }
        // PNG fields are big-endian, unlike the little-endian ZIP fields.
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        val ihdrLen = bb.getInt(8)
        val ihdrType = String(bytes, 12, 4, StandardCharsets.ISO_8859_1)
        // The first chunk must be IHDR with a length of exactly 13.
        if (ihdrLen != 13 || ihdrType != "IHDR") throw GfxException(path, "PNG does not start with IHDR")
        // Width and height are read as unsigned 32-bit values widened to Long.
        val width = bb.getInt(16).toLong() and 0xFFFFFFFFL
        val height = bb.getInt(20).toLong() and 0xFFFFFFFFL
        // Within IHDR, bytes 24 to 28 hold bit depth, colour type, compression, filter and
        // interlace; only bit depth, colour type and interlace are kept, and the chunk CRC is not
        // checked.
        val bitDepth = bytes[24].toInt() and 0xFF
        val colorType = bytes[25].toInt() and 0xFF
        val interlace = bytes[28].toInt() and 0xFF
        // FrameTiming takes width, bitDepth, colorType, interlace and then height, in this order.
        return FrameTiming(width, bitDepth, colorType, interlace, height)
    }

    /** Parse a layer's interaction under `E_LAYER`, taking the layer defaults' actions as the
     *  action choices. */
    fun parseLayerBinding(
        config: RenderConfig, enabled: Boolean, events: List<String>, warnings: ArrayList<String>,
        value: Any?, path: String,
    ): InteractionEvent {
        return parseBinding(config, enabled, events, warnings, value, path, "E_LAYER", config.layerDefaults.actions)
    }

    /** Parse an optional interaction object at [path]. Not [enabled], absent or null gives the
     *  defaults; otherwise `event`, `action` and `initial` must each be one of their choices
     *  (failing under [code]), `initial` only counts for action toggle, and `fadeMs` is clamped
     *  to its range. Ignored or clamped values are reported in [warnings]. */
    fun parseBinding(
        config: RenderConfig, enabled: Boolean, events: List<String>, warnings: ArrayList<String>, value: Any?,
        path: String, code: String, actions: List<String>,
    ): InteractionEvent {
        val defaults = config.layerDefaults
        val defaultAction = defaults.kind
        val defaultEvent = defaults.label
        val interaction = config.interaction
        val defaultInitial = interaction.initialState
        // When enabled is false the value is not inspected at all, so even an invalid trigger
        // gives the defaults without an error.
        if (!enabled || value == null || value == JSONObject.NULL) {
            return InteractionEvent(defaultEvent, defaultAction, defaultInitial, interaction.fadeMs)
        }
        val json = value as? JSONObject ?: ConfigErrors.fail(code, "$path must be an object")
        val event = parseChoice(code, path, json.opt("event"), events, defaultEvent, "event")
        val action = parseChoice(code, path, json.opt("action"), actions, defaultAction, "action")
        val initialValue = json.opt("initial")
        val initialChoices = interaction.initialChoices
        val fadeRange = interaction.fadeRangeMs
        var initial = parseChoice(code, path, initialValue, initialChoices, defaultInitial, "initial")
        // Example: initial on with action show is noted and reset to the default; only the toggle
        // action keeps a non-default initial.
        if (initial != defaultInitial && action != "toggle") {
            warnings.add("$path.initial \"$initial\" only applies to action toggle and was ignored")
            initial = defaultInitial
        }
        var fadeMs = interaction.fadeMs
        // has() is true for an explicit null, which then fails in parseFiniteNumber rather than
        // keeping the default fade.
        if (json.has("fadeMs")) {
            val requested = parseFiniteNumber(json.opt("fadeMs"), "$path.fadeMs")
            fadeMs = java.lang.Math.min(fadeRange[1], java.lang.Math.max(fadeRange[0], requested))
            if (fadeMs != requested) {
                warnings.add("$path.fadeMs=$requested is outside [${fadeRange[0]}, ${fadeRange[1]}] and was clamped to $fadeMs")
            }
        }
        return InteractionEvent(event, action, initial, fadeMs)
    }

    /** Collect the default value of every parameter of [block] (`stylize`, with the extension's
     *  parameters when there is one, or else the screen-effect set) into string, number and
     *  vector maps keyed by parameter name. */
    fun collectParams(config: ModeConfig, block: String): LayerMaps {
        var params: List<Preset> = config.stylizeParams
        val strings = LinkedHashMap<String, String>()
        val numbers = LinkedHashMap<String, Double>()
        val vectors = LinkedHashMap<String, DoubleArray>()
        if (block == "stylize") {
            val extension = config.extension
            // The extension's parameters are added after the base stylize parameters, so they come
            // later in every map.
            if (extension != null) {
                params = params + extension.params
            }
        } else {
            params = config.screenFxParams
        }
        for (param in params) {
            val value = param.extra
            val name = param.name
            // The type of Preset.extra decides the map: a String goes to strings, a DoubleArray is
            // copied into vectors, and anything else must be a Double or the cast throws.
            if (value is String) {
                strings[name] = value
                continue
            }
            if (value is DoubleArray) {
                vectors[name] = value.copyOf()
                continue
            }
            numbers[name] = value as Double
        }
        // Defaults never carry a reveal; only applyOverrides can set one.
        return LayerMaps(strings, numbers, vectors, null)
    }

    /**
     * Apply an `overrides` object for [block] over the defaults from [collectParams]. Absent or
     * null keeps the defaults; otherwise it must be a JSON object, unknown keys are reported in
     * [warnings] and ignored, and each value must match its parameter's kind — a finite number
     * (clamped to the parameter's range), an array of 3 such numbers, or one of its string
     * choices. When [extended] holds, `stylize` also takes the extension's modes, parameters and
     * `reveal` object. Errors fail as `E_STYLIZE` or `E_SCREENFX`.
     */
    fun applyOverrides(
        overrides: Any?,
        config: ModeConfig,
        block: String,
        warnings: ArrayList<String>,
        extended: Boolean,
    ): LayerMaps {
        val code = if (block == "stylize") "E_STYLIZE" else "E_SCREENFX"
        val defaults = collectParams(config, block)
        if (overrides == null || overrides == JSONObject.NULL) {
            return defaults
        }
        if (overrides !is JSONObject) {
            ConfigErrors.fail(code, block + " must be an object")
        }
        // These are the parameter definitions used for validation, separate from the default maps
        // filled by collectParams.
        var params: List<Preset> = if (block == "stylize") config.stylizeParams else config.screenFxParams
        val extension = config.extension
        if (extended && block == "stylize" && extension != null) {
            val withModes = ArrayList<Preset>(params.size)
            for (candidate in params) {
                var param = candidate
                if (param.name == "mode") {
                    val name = param.name
                    // The mode parameter is rebuilt with the extension's mode values added to its
                    // choices; its default value is kept.
                    val modes = param.items!!
                    val allModes = modes + extension.modeValues
                    val value = param.extra
                    param = Preset(name, allModes, 0.0, 0.0, false, value)
                }
                withModes.add(param)
            }
            params = withModes + extension.params
        }
        // RevealKeyFilter decides which top-level keys count as known, given the extended flag,
        // the block and the parameter list.
        val keyFilter = RevealKeyFilter(extended, block, params)
        val keys = overrides.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (!keyFilter.invoke(key)) {
                warnings.add("$block.$key is not a known parameter and was ignored")
            }
        }
        // The override maps start as copies of the defaults, so a parameter without an override
        // keeps its default value.
        val strings = LinkedHashMap(defaults.strings)
        val numbers = LinkedHashMap(defaults.numbers)
        val vectors = LinkedHashMap(defaults.vectors)
        for (param in params) {
            val name = param.name
            if (!overrides.has(name) || overrides.isNull(name)) {
                continue
            }
            val value = overrides.get(name)
            // A parameter with no items is numeric or a vector, depending on its default's type;
            // one with items is a string choice.
            val choices = param.items
            if (choices == null) {
                if (param.extra is DoubleArray) {
                    if (!(value is JSONArray && value.length() == 3)) {
                        ConfigErrors.fail(code, "$block.$name must be an array of 3 numbers")
                    }
                    val ds = DoubleArray(3)
                    var ok = true
                    for (i in 0..2) {
                        val element = value.opt(i)
                        // Every element is checked before any is clamped, so a bad element fails
                        // without leaving partial warnings.
                        if (element !is Number || element.toDouble().isNaN() || element.toDouble().isInfinite()) {
                            ok = false
                            break
                        }
                    }
                    if (!ok) {
                        ConfigErrors.fail(code, "$block.$name must be an array of 3 numbers")
                    }
                    for (i in 0..2) {
                        val element = value.get(i) as Number
                        ds[i] = clampToRangeObj(warnings, element.toDouble(), param, "$block.$name[$i]")
                    }
                    vectors[name] = ds
                    continue
                }
                if (!(value is Number) || value.toDouble().isNaN() || value.toDouble().isInfinite()) {
                    val shown = JSONObject.wrap(value)
                    ConfigErrors.fail(code, "$block.$name must be a finite number, got $shown")
                }
                var number = value.toDouble()
                // A parameter with enabled set is rounded half up before clamping, so 2.5 becomes
                // 3.
                if (param.enabled) {
                    number = java.lang.Math.floor(number + 0.5)
                }
                numbers[name] = clampToRangeObj(warnings, number, param, "$block.$name")
                continue
            }
            if (!(value is String) || !choices.contains(value)) {
                val options = choices.joinToString(" | ")
                val shown = JSONObject.wrap(value)
                ConfigErrors.fail(code, "$block.$name must be one of $options, got $shown")
            }
            strings[name] = value
        }
        // reveal is read only for stylize when extended holds and an extension exists.
        var reveal: TimedEvent? = null
        if (extended && block == "stylize" && extension != null) {
            val revealParams = extension.revealParams
            if (overrides.has("reveal") && !overrides.isNull("reveal")) {
                val revealValue = overrides.get("reveal")
                if (revealValue !is JSONObject) {
                    ConfigErrors.fail("E_STYLIZE", "stylize.reveal must be an object")
                }
                val revealKeys = revealValue.keys()
                nextKey@ while (revealKeys.hasNext()) {
                    val key = revealKeys.next()
                    if (revealParams.isNotEmpty()) {
                        for (known in revealParams) {
                            if (known.name == key) {
                                continue@nextKey
                            }
                        }
                    }
                    warnings.add("stylize.reveal.$key is not a known parameter and was ignored")
                }
                val revealNumbers = HashMap<String, Double>()
                var choice = ""
                // Each reveal parameter starts from its default; choice ends up holding the value
                // of the last choice parameter in revealParams.
                for (param in revealParams) {
                    val name = param.name
                    val lower = param.minValue
                    val upper = param.maxValue
                    val defaultValue = param.extra
                    val choices = param.items
                    if (choices != null) {
                        choice = defaultValue as String
                    } else {
                        revealNumbers[name] = defaultValue as Double
                    }
                    if (revealValue.has(name) && !revealValue.isNull(name)) {
                        val entry = revealValue.get(name)
                        if (choices == null) {
                            if (!(entry is Number) || entry.toDouble().isNaN() || entry.toDouble().isInfinite()) {
                                val shown = JSONObject.wrap(entry)
                                ConfigErrors.fail(
                                    "E_STYLIZE",
                                    "stylize.reveal.$name must be a finite number, got $shown"
                                )
                            }
                            val requested = entry.toDouble()
                            val clamped = java.lang.Math.min(upper, java.lang.Math.max(lower, requested))
                            if (clamped != requested) {
                                val shownRequested = formatNumber(requested)
                                val shownLower = formatNumber(lower)
                                val shownUpper = formatNumber(upper)
                                val shownClamped = formatNumber(clamped)
                                warnings.add(
                                    "stylize.reveal.$name=$shownRequested is outside [$shownLower, $shownUpper]" +
                                        " and was clamped to $shownClamped"
                                )
                            }
                            revealNumbers[name] = clamped
                            continue
                        }
                        if (!(entry is String) || !choices.contains(entry)) {
                            val options = choices.joinToString(" | ")
                            val shown = JSONObject.wrap(entry)
                            ConfigErrors.fail(
                                "E_STYLIZE",
                                "stylize.reveal.$name must be one of $options, got $shown"
                            )
                        }
                        choice = entry
                    }
                }
                // getValue requires both seconds and fromPixelSize to be among the reveal
                // parameters.
                val seconds = revealNumbers.getValue("seconds")
                val fromPixelSize = revealNumbers.getValue("fromPixelSize")
                reveal = TimedEvent(
                    choice, seconds, fromPixelSize
                )
            }
        }
        return LayerMaps(strings, numbers, vectors, reveal)
    }

    /** Compact a finite number for a message: an integral value as {@code "0"} (never
     *  {@code "0.0"}), anything else via the double's natural form. */
    fun formatNumber(d: Double): String {
        // Example: 2.0 gives "2", 2.5 gives "2.5", and 1e20 stays "1.0E20", because values of 1e15
        // and above are not turned into Long text.
        if (d == java.lang.Math.floor(d) && !d.isInfinite() && java.lang.Math.abs(
                d
            ) < 1.0E15
        ) {
            return d.toLong().toString()
        }
        return d.toString()
    }

    /**
     * Resolve one model file reference against [settings]. An absent reference fails with
     * `E_MODEL` when [required] and is null otherwise; a present one must be a non-empty
     * string. [path] is only the failure message's subject.
     */
    fun resolvePath(
        settings: SceneSettings,
        value: Any?,
        path: String,
        required: Boolean,
    ): String? {
        // A missing key and JSON null are both absent.
        if (isAbsent(value)) {
            if (required) {
                ConfigErrors.fail("E_MODEL", "$path is required")
            }
            return null
        }
        if (!(value is String) || value.length == 0) {
            ConfigErrors.fail("E_MODEL", "$path must be a non-empty string")
        }
        // A longer string is cut to settings.vertexCount characters.
        return value.take(settings.vertexCount)
    }

    /**
     * Parse an optional choice: absent or null → [fallback]; present → must be a member of
     * [choices] (case-sensitive), else fail with `E_MODEL` naming [label].
     */
    fun optionalChoice(
        value: Any?,
        choices: List<String>,
        fallback: String,
        label: String,
    ): String {
        if (value == null || value == JSONObject.NULL) {
            return fallback
        }
        // The match is exact and case-sensitive; a non-string value fails with its JSON form
        // shown.
        if (!(value is String) || !choices.contains(value)) {
            val shown = JSONObject.wrap(value)
            val options = choices.joinToString(", ")
            ConfigErrors.fail(
                "E_MODEL",
                label + " " + shown + " must be one of " + options
            )
        }
        return value
    }

    /**
     * Parse the optional choice [key] of the object at [path]: absent or null → [fallback];
     * present → must be a member of [choices], else fail under [code].
     */
    fun parseChoice(
        code: String,
        path: String,
        value: Any?,
        choices: List<String>,
        fallback: String,
        key: String,
    ): String {
        if (value == null || value == JSONObject.NULL) {
            return fallback
        }
        // key is used only in the failure message, which reads path.key followed by the offending
        // value.
        if (!(value is String) || !choices.contains(value)) {
            val shown = JSONObject.wrap(value)
            val options = choices.joinToString(", ")
            ConfigErrors.fail(code, path + "." + key + " " + shown + " must be one of " + options)
        }
        return value
    }

    /**
     * Read one optional particle enum [key] of [json]: absent/null → [fallback]; present → must
     * be a member of [choices], else fail with `E_PARTICLE` naming the declared set.
     */
    @Throws(GfxException::class)
    fun readChoiceKey(
        path: String,
        json: JSONObject,
        key: String,
        choices: ArrayList<String>,
        fallback: String,
    ): String {
        var value: Any? = json.opt(key)
        // JSON null is treated the same as a missing key.
        if (value == JSONObject.NULL) {
            value = null
        }
        if (value == null) {
            return fallback
        }
        if (value !is String || !choices.contains(value)) {
            val shown = JSONObject.wrap(value)
            val options = choices.joinToString(", ")
            throw GfxException(
                "E_PARTICLE",
                "$path.$key $shown must be one of $options"
            )
        }
        return value
    }
}
