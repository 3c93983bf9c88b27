package app.effects

import com.gravix.effects.GfxException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

object ConfigValidator {

    @JvmField
    val MODEL_KEYS = listOf("springs", "clips", "idleClip", "material", "credits", "lossFade")

    @JvmField
    val BIND_KEYS = listOf("bind", "bindOffsetCm")

    /** PNG file signature. */
    @JvmField
    val PNG_SIGNATURE = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)

    /** Read the IHDR fields of a PNG; fails under [path] when [bytes] is not a PNG or does not start
     *  with IHDR. */
    fun readPngHeader(path: String, bytes: ByteArray): FrameTiming {
        // 33 bytes is the smallest prefix that holds the 8-byte signature plus a whole IHDR chunk
        // (4 length, 4 type, 13 data, 4 CRC). The header is only parsed once the signature
        // matches.
        if (bytes.size < 33 || !(0 until 8).all { bytes[it] == PNG_SIGNATURE[it] }) {
            throw GfxException(path, "not a PNG")
        }
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        val ihdrLen = bb.getInt(8)
        val ihdrType = String(bytes, 12, 4, StandardCharsets.ISO_8859_1)
        // PNG requires IHDR to be the first chunk with exactly 13 data bytes, so the fixed offsets
        // below are only valid after this check.
        if (ihdrLen != 13 || ihdrType != "IHDR") throw GfxException(path, "PNG does not start with IHDR")
        // PNG stores width and height as unsigned 32-bit values, so they are masked into a Long.
        // This keeps a width like 0x80000000 from turning negative.
        val width = bb.getInt(16).toLong() and 0xFFFFFFFFL
        val height = bb.getInt(20).toLong() and 0xFFFFFFFFL
        val bitDepth = bytes[24].toInt() and 0xFF
        val colorType = bytes[25].toInt() and 0xFF
        // Bytes 26 and 27 (compression and filter method) sit between colour type and interlace
        // and are not read.
        val interlace = bytes[28].toInt() and 0xFF
        return FrameTiming(width, bitDepth, colorType, interlace, height)
    }

    /** Parse a layer's interaction under `E_LAYER`, taking the layer defaults' actions as the
     *  action choices. */
    fun parseLayerInteraction(
        config: RenderConfig, enabled: Boolean, events: ArrayList<String>, warnings: ArrayList<String>,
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
        path: String, code: String, actions: ArrayList<String>,
    ): InteractionEvent {
        val defaults = config.layerDefaults
        val defaultAction = defaults.kind
        val defaultEvent = defaults.label
        val interaction = config.interaction
        val defaultInitial = interaction.initialState
        // When the interaction is disabled, the value is never inspected, so even a malformed
        // value yields the defaults.
        if (!enabled || value == null || value == JSONObject.NULL) {
            return InteractionEvent(defaultEvent, defaultAction, defaultInitial, interaction.fadeMs)
        }
        // fail never returns, so the elvis either yields the object or ends the parse.
        val json = value as? JSONObject ?: ConfigErrors.fail(code, "$path must be an object")
        val event = parseChoice(code, path, json.opt("event"), events, defaultEvent, "event")
        val action = parseChoice(code, path, json.opt("action"), actions, defaultAction, "action")
        val initialValue = json.opt("initial")
        val initialChoices = interaction.initialChoices
        val fadeRange = interaction.fadeRangeMs
        // initial is validated against its choices before the toggle check, so an unknown value
        // still fails for any action.
        var initial = parseChoice(code, path, initialValue, initialChoices, defaultInitial, "initial")
        // Only a non-default initial triggers the warning. Giving the default explicitly with a
        // non-toggle action is silent.
        if (initial != defaultInitial && action != "toggle") {
            warnings.add("$path.initial \"$initial\" only applies to action toggle and was ignored")
            initial = defaultInitial
        }
        var fadeMs = interaction.fadeMs
        if (json.has("fadeMs")) {
            val requested = parseFiniteNumber(json.opt("fadeMs"), "$path.fadeMs")
            // The value is clamped into [fadeRange[0], fadeRange[1]]. With a range of [0, 1000],
            // 1500 becomes 1000 and is reported, and 400 is kept silently.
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
        // Extension parameters are appended after the stylize set, so a repeated name overwrites
        // the earlier default in the maps below.
        var params: List<Preset> = config.stylizeParams
        val strings = LinkedHashMap<String, String>()
        // LinkedHashMap keeps parameter declaration order in the returned maps.
        val numbers = LinkedHashMap<String, Double>()
        val vectors = LinkedHashMap<String, DoubleArray>()
        if (block == "stylize") {
            val extension = config.extension
            if (extension != null) {
                params = params + extension.params
            }
        } else {
            params = config.screenFxParams
        }
        for (param in params) {
            val value = param.extra
            val name = param.name
            if (value is String) {
                strings[name] = value
                continue
            }
            if (value is DoubleArray) {
                // Each vector default is copied, so later edits to the returned array do not alter
                // the preset's own array.
                vectors[name] = value.copyOf()
                continue
            }
            numbers[name] = value as Double
        }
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
        // Defaults are collected before the null check because absent overrides return them
        // unchanged.
        val defaults = collectParams(config, block)
        if (overrides == null || overrides == JSONObject.NULL) {
            return defaults
        }
        if (overrides !is JSONObject) {
            // fail never returns, which is what lets overrides be used as a JSONObject from here
            // on.
            ConfigErrors.fail(code, block + " must be an object")
        }
        var params: List<Preset> = if (block == "stylize") config.stylizeParams else config.screenFxParams
        val extension = config.extension
        if (extended && block == "stylize" && extension != null) {
            val withModes = ArrayList<Preset>(params.size)
            for (candidate in params) {
                var param = candidate
                // The mode parameter is rebuilt with the extension's mode values appended to its
                // choices. Its default is kept, and the range is zero because choice parameters
                // are not clamped.
                if (param.name == "mode") {
                    val name = param.name
                    val modes = param.items!!
                    val allModes = modes + extension.modeValues
                    val value = param.extra
                    param = Preset(name, allModes, 0.0, 0.0, false, value)
                }
                withModes.add(param)
            }
            params = withModes + extension.params
        }
        // Unknown keys are only warned about, and the loop below reads nothing but declared
        // parameter names.
        val keyFilter = RevealKeyFilter(extended, block, params)
        val keys = overrides.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (!keyFilter.invoke(key)) {
                warnings.add("$block.$key is not a known parameter and was ignored")
            }
        }
        // The default maps are copied so the map returned by collectParams is not modified in
        // place.
        val strings = LinkedHashMap(defaults.strings)
        val numbers = LinkedHashMap(defaults.numbers)
        val vectors = LinkedHashMap(defaults.vectors)
        for (param in params) {
            val name = param.name
            // An explicit null keeps the default, the same as leaving the key out.
            if (!overrides.has(name) || overrides.isNull(name)) {
                continue
            }
            val value = overrides.get(name)
            val choices = param.items
            if (choices == null) {
                if (param.extra is DoubleArray) {
                    if (!(value is JSONArray && value.length() == 3)) {
                        ConfigErrors.fail(code, "$block.$name must be an array of 3 numbers")
                    }
                    val ds = DoubleArray(3)
                    var ok = true
                    // All three elements are checked before any is clamped, so a bad array fails
                    // without emitting clamp warnings for its good elements.
                    for (i in 0..2) {
                        val element = value.opt(i)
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
                if (param.enabled) {
                    // Parameters with enabled set are rounded half up before clamping, so 2.5
                    // becomes 3 and -2.5 becomes -2.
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
        var reveal: TimedEvent? = null
        if (extended && block == "stylize" && extension != null) {
            val revealParams = extension.revealParams
            // reveal stays null unless the overrides contain a non-null reveal object, even when
            // the extension defines reveal parameters.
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
                // Every reveal parameter starts from its default, so keys left out of the reveal
                // object keep their preset values.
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
                            // Reveal values are clamped inline against the parameter's min and max
                            // rather than through clampToRangeObj. Messages use formatNumber, so
                            // 5.0 prints as 5.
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
                // getValue throws when the key is missing, so the extension's reveal parameters
                // must include numeric seconds and fromPixelSize.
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
        // Below 1e15 an integral double converts to Long exactly. Larger values and non-integral
        // ones keep Double's form, so 3.0 gives "3", 2.5 gives "2.5" and 1e20 gives "1.0E20". NaN
        // fails the floor comparison and prints as "NaN", and -0.0 prints as "0".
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
        if (isAbsent(value)) {
            if (required) {
                ConfigErrors.fail("E_MODEL", "$path is required")
            }
            return null
        }
        // An empty string is rejected here rather than treated as absent.
        if (!(value is String) || value.length == 0) {
            ConfigErrors.fail("E_MODEL", "$path must be a non-empty string")
        }
        return K7.x_2.I(settings.vertexCount, value)
    }

    /**
     * Parse an optional choice: absent or null → [fallback]; present → must be a member of
     * [choices] (case-sensitive), else fail with `E_MODEL` naming [label].
     */
    fun optionalChoice(
        value: Any?,
        choices: ArrayList<String>,
        fallback: String,
        label: String,
    ): String {
        // The match is case-sensitive. "Toggle" does not match "toggle".
        if (value == null || value == JSONObject.NULL) {
            return fallback
        }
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
        if (!(value is String) || !choices.contains(value)) {
            val shown = JSONObject.wrap(value)
            val options = choices.joinToString(", ")
            // The message names the full key path, for example "layer.event", followed by the
            // offending value and the allowed set.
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
            // This throws GfxException directly under E_PARTICLE instead of going through
            // ConfigErrors.
            throw GfxException(
                "E_PARTICLE",
                "$path.$key $shown must be one of $options"
            )
        }
        return value
    }
}
