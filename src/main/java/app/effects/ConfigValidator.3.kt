package app.effects

import com.gravix.effects.GfxException
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

object ConfigValidator {
    // PNG file signature
    val PNG_SIGNATURE: ByteArray = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)

    val modelKeys: List<String> = listOf("springs", "clips", "idleClip", "material", "credits", "lossFade")

    val BIND_KEYS: List<String> = listOf("bind", "bindOffsetCm")

    /** True for a format 20/21 file whose mood block holds an exponent literal that overflows to infinity. */
    fun isOverflowingMoodFile(text: String): Boolean {
        // The lookahead keeps 200, 20.5 or 2e1 from passing as version 20 or 21.
        val formatVersion = Pattern.compile("\"formatVersion\"\\s*:\\s*(?:20|21)(?![0-9.eE])").matcher(text)
        if (!formatVersion.find(0)) return false
        val mood = Pattern.compile("\"mood\"\\s*:\\s*\\{").matcher(text)
        if (!mood.find(0)) return false
        // the mood block runs from its opening brace to the first closing brace
        val open = mood.end() - 1
        // The block ends at the first closing brace after the opening one, so a nested object cuts
        // it short. With no closing brace, the scan runs to the end of the text.
        var end = text.indexOf('}', open)
        if (end < 0) end = text.length
        // Only literals with an exponent are tested. "1e400" parses to Infinity and returns true,
        // while 1e300 stays finite.
        for (num in "-?\\d+(\\.\\d+)?[eE][+-]?\\d+".toRegex().findAll(text.substring(open, end))) {
            if (num.value.toDouble().isInfinite()) return true
        }
        return false
    }

    fun clampDoubleArray(warnings: ArrayList<String>, value: Double, range: DoubleArray, label: String): Double {
        val hi = range[1]; val lo = range[0]
        // Example: value 12 with range [0, 10] returns 10 and adds a warning. Values inside the
        // range add nothing.
        val clamped = min(hi, max(lo, value))
        if (clamped != value) {
            warnings.add("$label=$value is outside [$lo, $hi] and was clamped to $clamped")
        }
        return clamped
    }

    fun asJsonArray(value: Any?, label: String): JSONArray {
        if (isAbsent(value)) return JSONArray()
        if (value !is JSONArray) throw GfxException("E_MODEL", "$label must be an array")
        return value
    }

    fun readInt(context: ModelContext, path: String, json: JSONObject, warnings: ArrayList<String>, key: String): Double {
        val range = context.integerRanges.getValue(key) as DoubleArray
        // The range array holds lo, hi and the default in that order. An absent or null key
        // returns the default unclamped and without a warning.
        val hi = range[1]; val lo = range[0]; val def = range[2]
        val v = json.opt(key).takeIf { it != JSONObject.NULL }
        if (v == null) return def
        if (v is Number) {
            val num = v
            // Whole-valued doubles such as 3.0 count as integers. 3.5, NaN and infinities reach
            // the error below.
            if (num.toDouble().isFinite() && num.toDouble() == floor(num.toDouble())) {
                return clampWithWarning(warnings, num.toDouble(), lo, hi, "$path.$key")
            }
        }
        throw GfxException("E_PARTICLE", "$path.$key must be an integer, got ${JSONObject.wrap(v)}")
    }

    fun readNumberWith(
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
        // floor(x + 0.5) rounds halves up, e.g. 2.5 gives 3 and -2.5 gives -2. The fallback is
        // returned without rounding or clamping.
        val num = if (round) floor(numbered + 0.5) else numbered
        return clamp.invoke(num, range, label)
    }

    fun requireFiniteNumber(value: Any?, label: String): Double {
        // Only numeric JSON values pass, so a numeric string such as "3" is rejected.
        if (value is Number && value.toDouble().isFinite()) return value.toDouble()
        throw GfxException("E_MODEL", "$label must be a finite number")
    }

    /** Clamps [v] into [lo, hi], adding a warning when the value changed. */
    fun clampToRange(warnings: ArrayList<String>, v: Double, lo: Double, hi: Double, label: String): Double {
        val c = min(hi, max(lo, v))
        if (c != v) warnings.add("$label=$v is outside [$lo, $hi] and was clamped to $c")
        return c
    }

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

    fun clampToPairRange(warnings: ArrayList<String>, v: Double, range: DoubleArray, label: String): Double {
        val hi = range[1]; val lo = range[0]
        val c = min(hi, max(lo, v))
        if (c != v) warnings.add("$label=$v is outside [$lo, $hi] and was clamped to $c")
        return c
    }

    fun readFieldValue(w: ArrayList<String>, raw: Any?, track: NamedTrack, label: String): Double {
        if (raw == null || raw == JSONObject.NULL) return track.speed
        if (raw !is Number) throw GfxException("E_GAME", "$label must be a finite number")
        if (!raw.toDouble().isFinite()) throw GfxException("E_GAME", "$label must be a finite number")
        var v = raw.toDouble()
        val reversed = track.reversed; val start = track.start; val end = track.end
        // With track.reversed set, the value is rounded half up before clamping, e.g. 2.5 becomes
        // 3 and -2.5 becomes -2.
        if (reversed) v = floor(v + 0.5)
        val c = min(end, max(start, v))
        if (c != v) w.add("$label=${formatNumber(v)} is outside [${formatNumber(start)}, ${formatNumber(end)}] and was clamped to ${formatNumber(c)}")
        return c
    }

    fun readMoodValue(json: JSONObject, warnings: ArrayList<String>, key: String, range: DoubleArray, fallback: Double): Double {
        val value = json.opt(key).takeIf { it != JSONObject.NULL }
        if (value == null) return fallback
        if (value !is Number) throw GfxException("E_TRACKING", "mood.$key must be a finite number, got ${JSONObject.wrap(value)}")
        val num = value
        // Null falls back without a warning, while NaN and infinite numbers are rejected rather
        // than clamped.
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
            // 2.0 passes as index 2. 2.5, -1, NaN and values at or past count fall through to the
            // error below.
            if (num.toDouble().isFinite() && num.toDouble() == floor(num.toDouble()) && num.toDouble() >= 0.0 && num.toDouble() < count) {
                val index = num.toInt()
                // Set.add returns false for an index already taken by an earlier slot sharing the
                // same set.
                if (!used.add(index)) {
                    throw GfxException("E_GAME", "$label: sticker $index is used twice by the game")
                }
                if (stickers[index].trigger.kind != "always") {
                    throw GfxException("E_GAME", "$label: sticker $index carries its own trigger (the game sets its visibility)")
                }
                return index
            }
        }
        throw GfxException("E_GAME", "$label must be the index of one of the look's $count stickers")
    }

    fun readClampedInt(json: JSONObject, label: String, warnings: ArrayList<String>, key: String, lo: Double, hi: Double, fallback: Double): Int {
        val value = json.opt(key).takeIf { it != JSONObject.NULL }
        // The fallback is returned as is, without clamping, and toInt truncates any fraction.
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
        val layo = renderConfig.scene.layers
        if (value !is JSONObject) throw GfxException("E_GAME", "game must be an object")
        val allGame = listOf("template", "seed", "durationS", "lives", "difficulty", "start", "restart", "sprites", "score")
        val labels = config.stages
        val defaults = config.defaults
        val rules = config.rules
        val labelsKeys = config.labels

        // Template names count as known here, so the first loop passes them. The loop further down
        // warns about those that belong to other templates.
        val known = allGame + labels
        // unknown keys are warned about and ignored
        for (key in value.keys()) {
            if (key !in known) warnings.add("game.$key is not a known parameter and was ignored")
        }
        val template = value.opt("template")
        if (template !is String || template !in labels) {
            throw GfxException("E_GAME", "game.template must be one of ${labels.joinToString(" | ")}")
        }

        val sub = HashMap<String, Any?>()

        val fieldValues = LinkedHashMap<String, Double>()
        for (name in labelsKeys.getValue("fields") as Iterable<NamedTrack>) {
            val fn = name.key
            fieldValues[fn] = readFieldValue(warnings, if (value.has(fn)) value.get(fn) else null, name, "game.$fn")
        }
        // One sub map gathers results across these calls and the template call below. The start
        // and restart events and the propAnchor are read back from it by key.
        val difficulty = parseOptions(config, warnings, layo, sub, value.opt("difficulty"), "difficulty", "game.difficulty")
        val start = parseOptions(config, warnings, layo, sub, value.opt("start"), "start", "game.start")
        val restart = parseOptions(config, warnings, layo, sub, value.opt("restart"), "restart", "game.restart")

        // One set is shared by every sprite slot, the item list and the score sheet. A sticker
        // claimed by one of them makes any later claim fail as used twice.
        val claimed = HashSet<Int>()
        val stickerCount = stickers.size
        val spritesRaw = value.opt("sprites")
        // A missing or null sprites block acts as an empty one, leaving every single slot at -1
        // and the item list empty.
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
        for (key in rules) {
            if (key == "item") {
                val raw = if (sprites.has("item") && !sprites.isNull("item")) sprites.get("item") else JSONArray()
                if (raw !is JSONArray) throw GfxException("E_GAME", "game.sprites.item must be an array")
                // The cap on item entries comes from defaults under the template name. A cap of 3
                // rejects four entries rather than trimming them.
                if (raw.length() > (defaults.getValue(template) as Number).toInt()) {
                    throw GfxException("E_GAME", "game.sprites.item has ${raw.length()} entries, at most ${defaults.getValue(template)} for $template")
                }
                items = IntArray(raw.length()) { slot ->
                    readStickerIndex(stickerCount, claimed, stickers, raw.get(slot), "game.sprites.item[$slot]")
                }
            } else {
                indices[key] = readStickerIndex(stickerCount, claimed, stickers, if (sprites.has(key)) sprites.get(key) else null, "game.sprites.$key")
            }
        }
        for (k in config.fieldsByName.getValue(template) as List<String>) {
            // A required item slot needs at least one entry. Any other required slot needs an
            // index, since -1 marks an absent one.
            if (if (k == "item") items.isEmpty() else indices.getValue(k) < 0) {
                throw GfxException("E_GAME", "game.sprites.$k is required for $template")
            }
        }
        // getValue needs "countdown" among the rules. A slot left at -1 skips the frame check.
        if (indices.getValue("countdown") >= 0) checkStickerFrames(stickers, indices.getValue("countdown"), config.height, "game.sprites.countdown")

        val scoreRaw = value.opt("score")
        var scoreSheet = -1
        // digits starts from the first score track's default and is only replaced when a score
        // block is present.
        var digits = (labelsKeys.getValue("score") as List<NamedTrack>)[0].speed
        if (scoreRaw != null && scoreRaw != JSONObject.NULL) {
            if (scoreRaw !is JSONObject) throw GfxException("E_GAME", "game.score must be an object")
            for (key in scoreRaw.keys()) {
                if (key != "sheet" && key != "digits") warnings.add("game.score.$key is not a known parameter and was ignored")
            }
            if (!scoreRaw.has("sheet") || scoreRaw.isNull("sheet")) throw GfxException("E_GAME", "game.score.sheet is required")
            // The score sheet is claimed after all sprites, so a sticker already used as a sprite
            // fails here.
            scoreSheet = readStickerIndex(stickerCount, claimed, stickers, scoreRaw.get("sheet"), "game.score.sheet")
            checkStickerFrames(stickers, scoreSheet, config.width, "game.score.sheet")
            digits = readFieldValue(warnings, if (scoreRaw.has("digits")) scoreRaw.get("digits") else null, (labelsKeys.getValue("score") as List<NamedTrack>)[0], "game.score.digits")
        }
        // parameters of other templates are warned about and ignored
        for (key in labels) {
            if (key != template && value.has(key)) warnings.add("game.$key is not used by template $template and was ignored")
        }
        val opts = parseOptions(config, warnings, layo, sub, value.opt(template), template, "game.$template")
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
            options = opts,
            balancePropAnchor = sub["game.balance.propAnchor"] as String? ?: "mouth",
        )
    }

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
        // Frames is capped by the cells of the sheet and defaults to all of them. For example,
        // cols 4 and rows 3 allow at most 12 frames and give 12 when frames is absent, so cols and
        // rows must be read first.
        val frames = readClampedInt(o, label, warnings, "frames", d.framesRange[0], min(d.framesRange[1], (cols * rows).toDouble()), (cols * rows).toDouble())   // a sheet cannot play more frames than it has cells
        val fps = if (o.opt("fps") == null || o.opt("fps") == JSONObject.NULL) {
            d.fpsRange[2]
        } else {
            val fpsNum = parseFiniteNumber(o.opt("fps"), "$label.fps")
            clampToRange(warnings, fpsNum, d.fpsRange[0], d.fpsRange[1], "$label.fps")
        }
        var loop = d.loop
        if (o.opt("loop") != null && o.opt("loop") != JSONObject.NULL) {
            // Only a JSON boolean is accepted, so the string "true" fails.
            loop = o.opt("loop") as? Boolean ?: throw GfxException("E_STICKER", "$label.loop must be true or false")
        }
        var phaseMs = d.phaseMsRange[2]
        if (o.opt("phaseMs") != null && o.opt("phaseMs") != JSONObject.NULL) {
            // the value is always checked, but only a looping sticker takes it
            val ph = parseFiniteNumber(o.opt("phaseMs"), "$label.phaseMs")
            if (loop) phaseMs = clampToRange(warnings, ph, d.phaseMsRange[0], d.phaseMsRange[1], "$label.phaseMs")
        }
        return ContourParams(cols, rows, frames, fps, loop, phaseMs)
    }

}
