package app.effects

import com.gravix.effects.GfxException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads and checks the values of an effect document. Invalid values raise a
 * [GfxException]; recoverable ones are clamped or ignored and reported in the
 * warnings list.
 */
object ConfigValidator {

    fun readString(obj: JSONObject, key: String, max: Int): String? {
        val v = obj.opt(key)
        // A missing key and an explicit JSON null both give null. Any other non-string fails.
        if (v == null || v == JSONObject.NULL) return null
        if (v !is String) Errors.fail("E_VALUE", "$key must be a string")
        return K7.x_2.I(max, v)
    }

    fun readChoice(obj: JSONObject, enabled: Boolean, index: Int, key: String, choices: ArrayList<String>, default: String?): String? {
        val v = obj.opt(key)
        // When disabled, any present value is ignored unchecked and the default is returned.
        if (enabled && v != null && v != JSONObject.NULL) {
            if (v !is String || !choices.contains(v)) {
                Errors.fail("E_STICKER", "stickers[$index].$key ${JSONObject.wrap(v)} must be one of ${choices.joinToString(", ")}")
            }
            return v
        }
        return default
    }

    fun parseParticles(
        value: Any?,
        r: ParticleConfig,
        stickerNames: Set<String?>,
        warnings: ArrayList<String>,
        parseEventOptions: (Any?, String) -> InteractionEvent,
    ): ArrayList<ParticleSpec> {
        // A missing or null particles value gives no emitters. The count limit is checked before
        // any emitter is parsed.
        val arr = if (value == null || value == JSONObject.NULL) JSONArray()
                  else value as? JSONArray ?: throw GfxException("E_PARTICLE", "particles must be an array")
        val maxEmitters = r.max
        val maxAlive = r.maxAlive
        val atlasChoices = r.atlases
        if (arr.length() > maxEmitters) {
            throw GfxException("E_PARTICLE", "${arr.length()} emitters, at most $maxEmitters allowed")
        }
        val seen = HashSet<String?>()
        val out = ArrayList<ParticleSpec>()
        for (i in 0 until arr.length()) {
            val context = "particles[$i]"
            val obj = arr.opt(i) as? JSONObject ?: throw GfxException("E_PARTICLE", "$context must be an object")
            val sticker = obj.opt("atlas")
            if (sticker !is String || !atlasChoices.contains(sticker)) {
                throw GfxException("E_PARTICLE", "$context.atlas must be one of ${atlasChoices.joinToString(", ")}")
            }
            // A duplicate atlas is reported before a missing one.
            if (!seen.add(sticker)) {
                throw GfxException("E_PARTICLE", "$context.atlas \"$sticker\" is used twice")
            }
            if (!stickerNames.contains(sticker)) {
                throw GfxException("E_PARTICLE", "$context.atlas \"$sticker\" is not in the file")
            }
            val columns = readInt(r, context, obj, warnings, "cols").toInt()
            val rows = readInt(r, context, obj, warnings, "rows").toInt()
            val anchor = readChoiceKey(context, obj, "anchor", r.anchors, r.defaultAnchor)
            // Any anchor other than "screen" uses the face ranges.
            val range = if (anchor == "screen") "screen" else "face"
            // getValue throws if the config lacks ranges for this anchor group.
            val mins = r.minsByAnchor.getValue(range)
            val maxes = r.maxesByAnchor.getValue(range)
            val offset = readClampedArray(context, obj, warnings, "offset", 2, mins.getValue("offset") as DoubleArray, maxes.getValue("offset") as DoubleArray)
            val shape = readChoiceKey(context, obj, "shape", r.shapes, r.defaultShape)
            val extent = readClampedArray(context, obj, warnings, "extent", 2, mins.getValue("extent") as DoubleArray, maxes.getValue("extent") as DoubleArray)
            val rate = readDouble(r, context, obj, warnings, "rate")
            val burst = readInt(r, context, obj, warnings, "burst").toInt()
            val maxAliveOnly = readInt(r, context, obj, warnings, "max").toInt()
            val lifeMs = readDoubleArray(r, context, obj, warnings, "lifeMs", 2)
            val lifeMin = lifeMs[0]
            val lifeMax = lifeMs[1]
            // A reversed range is swapped, not rejected, so [800, 200] becomes [200, 800] with a
            // warning.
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
            val seed = readInt(r, context, obj, warnings, "seed").toLong()
            val trigger = parseEventOptions(obj.opt("trigger"), "$context.trigger")
            out.add(
                ParticleSpec(sticker, columns, rows, anchor, offset, shape,
                    extent, rate, burst, maxAliveOnly, particleLife,
                    velocity, direction, spread, gravity, drag, size,
                    rotation, spin, sway, swayHz, colorStart,
                    colorEnd, fadeInFrac, blend, seed, trigger)
            )
        }
        // Emitters get their max in array order, so the earliest ones keep their full max and
        // later ones are cut. With maxAlive=100 and three emitters asking 60 each, the caps are
        // 98, 39 and 1, giving 60, 39 and 1.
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
                out[i] = ParticleSpec(spec.atlas, spec.cols, spec.rows, spec.anchor, spec.offset, spec.shape, spec.extent, spec.rate, spec.burst,
                    capThis, spec.lifeMs, spec.speed, spec.directionDeg, spec.spreadDeg, spec.gravity, spec.drag, spec.size,
                    spec.rotationDeg, spec.spinDegPerS, spec.swayAmp, spec.swayHz, spec.colorStart, spec.colorEnd, spec.fadeInFrac,
                    spec.blend, spec.seed, spec.trigger)
            }
            // This adds the max after any cut, so later caps see what this emitter really keeps.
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
    fun parseParams(
        g: GameContext,
        warnings: ArrayList<String>,
        schemaObj: JSONObject,
        renderOnly: Boolean,
        kind: String,
        ranges: ArrayList<ParamRange>,
    ): LinkedHashMap<String, Double> {
        val obj = readObject(schemaObj, kind)
        val known = ranges.map { it.name }.toSet()
        // With renderOnly, every region key is accepted. Otherwise only keys of disabled regions
        // are. These keys are allowed only when kind is "region".
        val knownRegionParams = g.regions.filter { !it.enabled || renderOnly }.map { it.key }.toSet()
        val iter = obj.keys()
        while (iter.hasNext()) {
            val key = iter.next()
            // && binds tighter than ||, so region keys are exempt only under "region".
            if (key in known || kind == "region" && key in knownRegionParams) continue
            warnings.add("$kind.$key is not a known parameter and was ignored")
        }
        val resolved = LinkedHashMap<String, Double>()
        for (r in ranges) {
            val name = r.name
            val min = r.min
            val max = r.max
            // JSONObject.has is true for an explicit null, so a null value is not defaulted but
            // goes to parseFiniteNumber.
            if (!obj.has(name)) {
                resolved[name] = r.default
                continue
            }
            val raw = parseFiniteNumber(obj.opt(name), "$kind.$name")
            val clamped = Math.min(max, Math.max(min, raw))
            // For example, with [0, 1] a raw 1.5 is stored as 1.0 with a warning. An in-range
            // value adds none.
            if (clamped != raw) {
                warnings.add("$kind.$name=$raw is outside [$min, $max] and was clamped to $clamped")
            }
            resolved[name] = clamped
        }
        return resolved
    }

    fun parseOptions(
        g: GameSchema,
        warnings: ArrayList<String>,
        colorList: ArrayList<String>,
        selections: HashMap<String, Any?>,
        value: Any?,
        section: String,
        context: String,
    ): LinkedHashMap<String, Any?> {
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
            val raw = if (obj != null && obj.has(name)) obj.get(name) else null
            val options = field.options
            // Fields with options, or freeform fields checked against colorList, go into
            // selections under "context.name" and never into the returned map.
            if (options != null || field.freeform) {
                val choices = options ?: colorList
                // An explicit null is treated like a missing key and takes the field's default.
                if (raw == null || raw == JSONObject.NULL) {
                    selections["$context.$name"] = field.defaultValue
                } else {
                    if (raw !is String || !choices.contains(raw)) {
                        Errors.fail("E_GAME", "$context.$name must be one of ${choices.joinToString(" | ")}")
                    }
                    selections["$context.$name"] = raw
                }
                continue
            }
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
        // The spring check runs first, so its error hides clip, bind and matcap errors.
        Errors.checkSpringSlot(model, context.tags, generation).third?.let { return "E_MODEL_SPRING" to it }
        for (c in context.children) {
            if (animations.none { it.name == c.name })
                return "E_MODEL_ANIM" to "clip \"${c.name}\" is not an animation of the model"
        }
        // Point groups with a count of 0 do not count as morph targets.
        if (context.bindMode == "faceMesh"
            && (model.skins.isNotEmpty() || animations.isNotEmpty()
                || model.pointGroups.any { it.count > 0 })
        ) {
            return "E_MODEL_BIND" to "bind faceMesh needs a static model (no skin, animation or morph target)"
        }
        // Without a style or matcap index the value is -1 and the check is skipped.
        val matcap = context.style?.matcapIndex ?: -1
        if (matcap >= 0 && matcap >= images.size)
            return "E_MODEL_MATCAP" to "material.matcap $matcap is not an image of the model (${images.size} images)"
        return null
    }

    fun defaultPostFx(schema: PostFxDefaults): Pair<Map<String, Double>, DoubleArray> {
        val defaults = schema.defaultValues
        val numbers = LinkedHashMap<String, Double>()
        // This value is returned only when schema.keys has no vector key.
        var vectors = doubleArrayOf(1.0, 0.55, 0.25)
        for (name in schema.keys) {
            if (name in schema.vectorKeys) {
                // The copy keeps later writes to vectors out of the schema's default array. The
                // last vector key in schema.keys order wins.
                vectors = (defaults.getValue(name) as DoubleArray).copyOf()
            } else {
                numbers[name] = (defaults.getValue(name) as DoubleArray)[0]
            }
        }
        return numbers to vectors
    }

    fun parsePostFx(
        value: Any?,
        schema: PostFxDefaults,
        warnings: ArrayList<String>,
    ): Pair<Map<String, Double>, DoubleArray> {
        val (numbers, vectorsDefault) = defaultPostFx(schema)
        val knownKeys = schema.knownKeys
        var vectors = vectorsDefault
        val numbers2 = LinkedHashMap(numbers)
        when (value) {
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
            // An explicit JSON null keeps the default, the same as a missing key.
            if (!value.has(key) || value.isNull(key)) continue
            val raw = value.get(key)
            val range = knownKeys.getValue(key) as DoubleArray
            if (key in schema.vectorKeys) {
                // A vector must be a JSON array of exactly 3 finite numbers. A longer or shorter
                // array fails rather than being trimmed.
                val arr = (raw as? JSONArray)?.takeIf { it.length() == 3 }
                val ok = arr != null && (0 until 3).all {
                    val num = arr.opt(it)
                    num is Number && num.toDouble().isFinite()
                }
                if (!ok) Errors.fail("E_POSTFX", "postFx.$key must be an array of 3 numbers")
                // Errors.fail does not return, so arr is non-null here. This statement lets the
                // compiler treat it as non-null below.
                arr!!
                // vectors holds a single array, so when schema.keys lists more than one vector
                // key, the last present one decides it.
                vectors = DoubleArray(3) { i ->
                    clampDoubleArray(warnings, (arr.get(i) as Number).toDouble(), range, "postFx.$key[$i]")
                }
                continue
            }
            // Only JSON numbers pass. A numeric string such as "1" fails.
            val number = raw as? Number
            val dn = number?.toDouble()
            if (number == null || dn == null || !dn.isFinite()) {
                Errors.fail("E_POSTFX", "postFx.$key must be a finite number, got ${JSONObject.wrap(raw)}")
            }
            numbers2[key] = clampDoubleArray(warnings, dn, range, "postFx.$key")
        }
        return numbers2 to vectors
    }

    fun readObject(obj: JSONObject, key: String): JSONObject {
        val v = obj.opt(key)
        if (v == null || v == JSONObject.NULL) return JSONObject()
        if (v !is JSONObject) Errors.fail("E_VALUE", "$key must be an object")
        return v
    }

    fun requireSpriteSheet(stickers: ArrayList<StickerSpec>, index: Int, minFrames: Int, context: String) {
        // index must be a valid position in stickers, or this throws before any error code is
        // raised.
        val sheet = stickers[index].spriteSheet
        if (sheet == null || sheet.frameCount < minFrames) {
            Errors.fail("E_GAME", "$context: sticker $index must be a sprite sheet with at least $minFrames frames")
        }
    }

    fun isJsonNull(value: Any?): Boolean = value == null || value == JSONObject.NULL

    /**
     * For format versions 19 to 21, reports whether a number written with an
     * exponent after the `"game"` key overflows Double to infinity.
     */
    fun hasOverflowingNumber(json: String): Boolean {
        // The lookahead stops 190, 19.5 or 19e1 from counting as versions 19 to 21.
        if (Regex("\"formatVersion\"\\s*:\\s*(?:19|2[01])(?![0-9.eE])").find(json) == null) return false
        val gameKey = Regex("\"game\"\\s*:").find(json) ?: return false
        val number = Regex("-?\\d+(\\.\\d+)?[eE][+-]?\\d+")
        // The scan starts at the first "game" key, so earlier numbers never count.
        for (m in number.findAll(json, gameKey.range.first)) {
            if (m.value.toDouble().isInfinite()) return true
        }
        return false
    }

    val modelKeys = listOf("springs", "clips", "idleClip", "material", "credits", "lossFade")

    val BIND_KEYS = listOf("bind", "bindOffsetCm")

    /** Signature bytes at the start of every PNG file. */
    val PNG_SIGNATURE = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
}
