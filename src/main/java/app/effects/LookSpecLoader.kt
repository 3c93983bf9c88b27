/*
 * Builds the complete format description in one call and caches it in EffectConfig.filterState, so
 * every later request returns that same RenderConfig instance. The three public getters differ
 * only in name: each ignores its Context and goes through spec(). spec() takes the lock only while
 * the cache is still empty. build() assembles one parameter object per format generation from
 * small helpers for names, ranges and presets, then passes them all to one RenderConfig
 * constructor.
 */
package app.effects

import android.content.Context

/**
 * The .gfx format this reader accepts (formats 1-6, 8-13, 16-21): entry names, size caps,
 * parameter ranges and choices. Built once and shared (EffectConfig.lock / EffectConfig.loader).
 */
object LookSpecLoader {
    /**
     * One mebibyte, 1024 * 1024 = 1,048,576 bytes; every byte cap below is a multiple or a
     * fraction of it.
     */
    private const val MIB = 1024 * 1024

    /** The largest look file read at all; every per-version cap is at most this. */
    fun maxLookBytes(context: Context): Int = 16 * MIB

    /**
     * The Context is unused here; all three getters return the same cached instance.
     */
    fun parseOptions(context: Context): RenderConfig = spec()

    fun loadRenderConfig(context: Context): RenderConfig = spec()

    fun schema(context: Context): RenderConfig = spec()

    /**
     * Double-checked lazy init: the unlocked read serves the common case, and the second read
     * inside the lock ensures that two threads racing on the first call build only once. Nothing
     * in this object clears the cache afterwards.
     */
    private fun spec(): RenderConfig =
        EffectConfig.filterState ?: synchronized(this) { EffectConfig.filterState ?: build().also { EffectConfig.filterState = it } }

    /**
     * Builds numbered entry names starting at 0: names("layer", 4, "png") gives layer0.png,
     * layer1.png, layer2.png and layer3.png, and a count of 0 gives an empty list.
     */
    private fun names(prefix: String, count: Int, ext: String) = ArrayList((0 until count).map { "$prefix$it.$ext" })
    private fun strings(vararg s: String) = arrayListOf(*s)
    /**
     * Makes a two-element [lo, hi] range; the three-argument overload appends the default as [lo,
     * hi, def].
     */
    private fun r(lo: Double, hi: Double) = doubleArrayOf(lo, hi)
    private fun r(lo: Double, hi: Double, def: Double) = doubleArrayOf(lo, hi, def)
    private fun p(name: String, min: Double, max: Double, def: Double) = ParamRange(name, min, max, def)
    /**
     * A numeric Preset with no choices; round is passed through as given and is true only for
     * levels, pixelSize, cellSize and segments below.
     */
    private fun num(name: String, min: Double, max: Double, def: Double, round: Boolean = false) = Preset(name, null, min, max, round, def)
    /**
     * Every vector preset shares the range 0..1; only the default array differs, such as a
     * three-component colour.
     */
    private fun vec(name: String, def: DoubleArray) = Preset(name, null, 0.0, 1.0, false, def)
    /**
     * Choice presets carry the option list and a string default; their numeric bounds are left at
     * 0.0.
     */
    private fun choice(name: String, items: List<String>, def: String) = Preset(name, items, 0.0, 0.0, false, def)
    /**
     * The argument order differs from NamedTrack's: n takes (lo, hi, def) and passes them on as
     * (def, round, lo, hi).
     */
    private fun n(key: String, lo: Double, hi: Double, def: Double, round: Boolean = false) = NamedTrack(key, def, round, lo, hi)

    // Trigger names come from AssetNames, so the renderer's indices and the format agree.
    private val events = ArrayList(AssetNames.eventNames.take(6))
    /**
     * The first three action names. Indices 3 and 4 go to sprite sheets and models below, so
     * AssetNames.actionNames needs at least five entries or build() throws
     * IndexOutOfBoundsException.
     */
    private val actions = ArrayList(AssetNames.actionNames.take(3))

    private fun build(): RenderConfig {
        // Eleven tone parameters shared by every format. All default to 0.0 except lutIntensity,
        // which defaults to 1.0; brightness, vibrance, temp and tint are signed, spanning -1..1.
        val toneBase = listOf(
            p("smoothness", 0.0, 1.0, 0.0), p("brightness", -1.0, 1.0, 0.0), p("redness", 0.0, 1.0, 0.0),
            p("whiten", 0.0, 1.0, 0.0), p("vibrance", -1.0, 1.0, 0.0), p("temp", -1.0, 1.0, 0.0),
            p("tint", -1.0, 1.0, 0.0), p("sharpen", 0.0, 1.0, 0.0), p("temporal", 0.0, 1.0, 0.0),
            p("lutIntensity", 0.0, 1.0, 1.0), p("globalTone", 0.0, 1.0, 0.0),
        )
        // Four parameters added by format 5; toneBase + toneV5 makes a new 15-entry list.
        val toneV5 = listOf(p("blemish", 0.0, 1.0, 0.0), p("meshMask", 0.0, 1.0, 0.0), p("wrinkle", 0.0, 1.0, 0.0), p("eyeBag", 0.0, 1.0, 0.0))
        // Eight parameters added by format 6, giving 11 + 4 + 8 = 23 tone parameters in the newest
        // list.
        val toneV6 = listOf(
            p("browContrast", 0.0, 1.0, 0.0), p("clarity", 0.0, 1.0, 0.0), p("foundation", 0.0, 1.0, 0.0),
            p("catchLight", 0.0, 1.0, 0.0), p("eyeColor", 0.0, 1.0, 0.0), p("bgDenoise", 0.0, 1.0, 0.0),
            p("spotRemove", 0.0, 1.0, 0.0), p("detailSmooth", 0.0, 1.0, 0.0),
        )
        // Six reshape sliders, each -1..1 around a default of 0.0. Together with the 16 below they
        // make the 22 values FeatureTuning carries, under the same names.
        val reshapeBase = listOf("faceSlim", "bigEyes", "chin", "jawV", "forehead", "nose").map { p(it, -1.0, 1.0, 0.0) }
        val reshapeV4 = listOf("eyeDistance", "eyeTilt", "eyeHeight", "eyePosition", "browHeight", "browTilt", "noseLength",
            "noseTip", "noseBridge", "mouthWidth", "lipFullness", "smileLift", "mouthPosition", "cheekbones", "jawWidth",
            "chinWidth").map { p(it, -1.0, 1.0, 0.0) }
        // Makeup region strengths, each 0..1 and off by default.
        val region = listOf("teeth", "lipTint", "blush", "underEye", "eyeBright").map { p(it, 0.0, 1.0, 0.0) }
        // Colour zones; an enabled zone is read only by strict (formatVersion 12+) files.
        val zones = arrayListOf(
            ScoredRegion("lipTintColor", 0.0, 1.0, doubleArrayOf(0.85, 0.25, 0.35), false),
            ScoredRegion("blushColor", 0.0, 1.0, doubleArrayOf(0.95, 0.45, 0.45), false),
            ScoredRegion("eyeTintColor", 0.0, 1.0, doubleArrayOf(0.35, 0.55, 0.85), true),
        )
        // Format 2 layers: up to 4, named layer0.png to layer3.png, with four blends and opacity
        // 0..1 defaulting to 1. Caps are 4 MiB per file, 7 entries and 2 MiB per entry, with sides
        // 256, 512 or 1024, a LUT up to 1 MiB and a thumbnail up to 256 KiB.
        val transform = TransformParams(2, strings("texture"), names("layer", 4, "png"), strings("normal", "add", "screen", "multiply"),
            "normal", 0.0, 1.0, 1.0, 4, 4 * MIB, 7, 2 * MIB, listOf(256, 512, 1024), MIB, 256 * 1024)
        // Eight sticker entries, sticker0.png to sticker7.png; the 478 equals the number of
        // landmarks InferenceBackend fills per frame.
        val stickers = RenderParams(3, 8, 15, names("sticker", 8, "png"), 16, 2048, 4 * MIB, 8 * MIB, strings("face", "screen"),
            intArrayOf(1, 33, 263), 478, r(-2.0, 2.0), r(-180.0, 180.0), r(0.0, 1.0), r(0.01, 1.0), doubleArrayOf(0.0, 0.0), 1.0,
            doubleArrayOf(0.5, 0.5), 0.3, r(0.05, 4.0), 0.0, r(0.0, 1.0), 1.0)
        // Two model entries, model0.glb and model1.glb. The trigger lists passed here are the
        // shared events and actions objects, not copies, so triggers below see the same actions
        // list.
        val models = FaceMaskParams(8, 2, 16 * MIB, names("model", 2, "glb"), 17, 8 * MIB, strings("head", "forehead", "nose", "chin"),
            doubleArrayOf(-50.0, -50.0, -50.0), doubleArrayOf(50.0, 50.0, 50.0), doubleArrayOf(-180.0, -180.0, -180.0),
            doubleArrayOf(180.0, 180.0, 180.0), r(0.1, 10.0), 1.0, events, actions, "always", "show", 0, true, r(0.5, 2.0), 1.0,
            LinkedHashMap<String, String>(), LinkedHashMap<String, String>())
        // Format 9 triggers: default event always and action show, with a 12 MiB cap for files
        // without models. The interaction starts in auto, with choices auto, on or off and a fade
        // of 0 ms within 0..2000 ms.
        val triggers = LayerDefaults(9, "always", "show", actions, 12 * MIB, InteractionDefaults("auto", listOf("auto", "on", "off"), 0.0, r(0.0, 2000.0)))
        // Format 10 sheets: cols and rows 1..16, frames 1..256, fps 1..60 defaulting to 12 and
        // phase 0..10000 ms; looping is on and a cell is at least 16 px.
        val sheets = StickerDefaults(10, listOf(AssetNames.actionNames[3]), true, r(1.0, 16.0, 1.0), r(1.0, 16.0, 1.0), r(1.0, 256.0, 1.0),
            r(1.0, 60.0, 12.0), r(0.0, 10000.0, 0.0), 16, 512)
        // zip pairs these four keys with the ranges by position. In the screen group, offset gets
        // [0, 1], extent [0, 1], speed [0, 2] and size [0.001, 0.5]; in the face group, offset
        // gets [-2, 2].
        val pairs = listOf("offset", "extent", "speed", "size")
        // Emitters sit on the screen or on one of the face regions RegionTracker follows.
        val particles = ModelContext(11, names("particle", 4, "png"), 4, 256,
            strings("screen", "forehead", "eyeLeft", "eyeRight", "nose", "cheekLeft", "cheekRight", "mouth", "chin"), "nose",
            strings("point", "circle", "rect"), "point", strings("normal", "add"), "add",
            mapOf("screen" to pairs.zip(listOf(r(0.0, 1.0), r(0.0, 1.0), r(0.0, 2.0), r(0.001, 0.5))).toMap(),
                "face" to pairs.zip(listOf(r(-2.0, 2.0), r(0.0, 2.0), r(0.0, 4.0), r(0.001, 1.0))).toMap()),
            mapOf("screen" to pairs.zip(listOf(doubleArrayOf(0.5, 0.5), doubleArrayOf(0.0, 0.0), doubleArrayOf(0.1, 0.2), doubleArrayOf(0.02, 0.04))).toMap(),
                "face" to pairs.zip(listOf(doubleArrayOf(0.0, 0.0), doubleArrayOf(0.0, 0.0), doubleArrayOf(0.2, 0.4), doubleArrayOf(0.05, 0.1))).toMap()),
            mapOf("rate" to r(0.0, 200.0, 10.0), "directionDeg" to r(-180.0, 180.0, -90.0), "spreadDeg" to r(0.0, 360.0, 30.0),
                "drag" to r(0.0, 10.0, 0.0), "swayAmp" to r(0.0, 1.0, 0.0), "swayHz" to r(0.0, 10.0, 0.0), "fadeInFrac" to r(0.0, 1.0, 0.1)),
            mapOf("cols" to r(1.0, 16.0, 1.0), "rows" to r(1.0, 16.0, 1.0), "burst" to r(0.0, 256.0, 0.0), "max" to r(1.0, 256.0, 32.0),
                "seed" to r(0.0, 2147483647.0, 1.0)),
            mapOf("lifeMs" to r(50.0, 10000.0), "gravity" to r(-10.0, 10.0), "rotationDeg" to r(-360.0, 360.0),
                "spinDegPerS" to r(-1080.0, 1080.0), "colorStart" to r(0.0, 1.0), "colorEnd" to r(0.0, 1.0)),
            mapOf("lifeMs" to doubleArrayOf(800.0, 1200.0), "gravity" to doubleArrayOf(0.0, 0.5), "rotationDeg" to doubleArrayOf(0.0, 0.0),
                "spinDegPerS" to doubleArrayOf(0.0, 0.0), "colorStart" to doubleArrayOf(1.0, 1.0, 1.0, 1.0), "colorEnd" to doubleArrayOf(1.0, 1.0, 1.0, 0.0)),
            16 * MIB, 19, 21, MIB, 16, 1024, 8)
        // Format 12 iris anchors: two anchors, four blends defaulting to normal, and a clip of
        // none or iris.
        val anchorSet = ModelData(12, strings("irisLeft", "irisRight"), strings("normal", "add", "screen", "multiply"), "normal",
            strings("none", "iris"), "none", r(-1.0, 1.0), r(0.1, 3.0), doubleArrayOf(0.0, 0.0), 1.0)
        // Fifteen post-effect keys; leakColor is the only one also listed as a vector key.
        val fxKeys = listOf("strength", "vignette", "grain", "sharpen", "contrast", "saturation", "warmth", "fade", "bloom",
            "bloomRadius", "lightLeak", "leakColor", "rgbSplit", "scanlines", "jitter")
        // contrast, saturation and warmth are signed (-1..1); every other key is 0..1.
        val fxRanges = fxKeys.associateWith { if (it in listOf("contrast", "saturation", "warmth")) r(-1.0, 1.0) else r(0.0, 1.0) }
        // Scalars get a one-element default array, with strength starting at 1.0 and the other
        // scalars at 0.0; leakColor gets three components.
        val fxDefaults = fxKeys.associateWith { if (it == "leakColor") doubleArrayOf(1.0, 0.55, 0.25) else doubleArrayOf(if (it == "strength") 1.0 else 0.0) }
        // keys, defaultValues and knownKeys all cover the same fifteen names.
        val postFx = PostFxDefaults(13, fxKeys, listOf("leakColor"), fxDefaults, fxRanges)
        // Format 16 stylize presets: mode picks none, toon, paint, pixel, halftone or sketch.
        // levels, pixelSize and cellSize are rounded; levels, for example, spans 2..16 with a
        // default of 4.
        val stylize = arrayListOf(
            choice("mode", listOf("none", "toon", "paint", "pixel", "halftone", "sketch"), "none"), num("strength", 0.0, 1.0, 1.0),
            num("levels", 2.0, 16.0, 4.0, true), num("ink", 0.0, 1.0, 1.0), num("inkWidth", 0.5, 8.0, 1.5),
            vec("inkColor", doubleArrayOf(0.05, 0.04, 0.06)), num("pixelSize", 1.0, 64.0, 8.0, true), num("cellSize", 2.0, 64.0, 10.0, true),
            vec("paperColor", doubleArrayOf(0.96, 0.94, 0.88)), num("clarity", 0.0, 1.0, 0.0), num("clarityRadius", 1.0, 32.0, 5.0),
        )
        // Screen effects: mode none, scan or spin; segments rounded to 1..32 with default 6; scan
        // direction down, up, left or right; by default the scan takes 2 s and the hold 1 s.
        val screenFx = arrayListOf(
            choice("mode", listOf("none", "scan", "spin"), "none"), num("segments", 1.0, 32.0, 6.0, true), num("angleDeg", -180.0, 180.0, 0.0),
            num("spinHz", -5.0, 5.0, 0.0), choice("scanDir", listOf("down", "up", "left", "right"), "down"), num("scanSeconds", 0.1, 10.0, 2.0),
            num("holdSeconds", 0.0, 10.0, 1.0), vec("lineColor", doubleArrayOf(0.2, 1.0, 0.4)),
        )
        // Format 18 adjustments for the edge and colorPop modes; saturation spans 0..2 and
        // defaults to 1.0.
        val adjust = arrayListOf(
            vec("edgeColor", doubleArrayOf(1.0, 1.0, 1.0)), vec("edgeColor2", doubleArrayOf(1.0, 0.0, 1.0)), num("edgeHueHz", 0.0, 5.0, 0.0),
            num("edgeKeep", 0.0, 1.0, 0.0), num("edgeCore", 0.0, 1.0, 0.5), num("popHue", 0.0, 360.0, 0.0), num("popWidthDeg", 0.0, 180.0, 30.0),
            num("popGrey", 0.0, 1.0, 1.0), num("popSkinKeep", 0.0, 1.0, 0.0), num("popFaceKeep", 0.0, 1.0, 0.0),
            num("saturation", 0.0, 2.0, 1.0), num("saturationSkinKeep", 0.0, 1.0, 0.0),
        )
        // Reveal presets: the event is chosen from the six trigger events with default always,
        // lasting 0..10 s and starting at pixel size 32.
        val reveal = arrayListOf(choice("event", events, "always"), num("seconds", 0.0, 10.0, 1.0), num("fromPixelSize", 1.0, 64.0, 32.0))
        // The version 18 PresetConfig is nested inside the version 16 ModeConfig, so the two
        // always arrive together.
        val modes = ModeConfig(16, stylize, screenFx, PresetConfig(18, adjust, strings("edge", "colorPop"), reveal))
        // Format 17 models. The default material is lit with 3 toon steps, a white rim at power
        // 2.0 and amount 0.0, no emissive and a scene light of 1.0. Gravity defaults to (0, -9.8,
        // 0) within -20..20 and crossfade to 200 ms; minVersion is 17 and limit is 16.
        val scene = SceneSettings(17, listOf(AssetNames.actionNames[4]), 4, 8, r(0.0, 1.0), 0.5, r(0.0, 1.0), 0.2, r(-20.0, 20.0), doubleArrayOf(0.0, -9.8, 0.0),
            r(0.0, 20.0), 0.0, r(0.0, 180.0), 45.0, r(0.0, 2000.0), 200.0, r(1.0, 8.0), 3, r(0.0, 1.0), doubleArrayOf(1.0, 1.0, 1.0),
            r(0.5, 8.0), 2.0, r(0.0, 1.0), 0.0, r(0.0, 1.0), doubleArrayOf(0.0, 0.0, 0.0), r(0.0, 10.0), 0.0, r(0.0, 1.0), 1.0,
            "lit", listOf("lit", "unlit", "toon"), true, listOf("author", "source", "licence"), 200, 64, 17, 16)
        // Format 21 texture effects: the bind mode is rigid or faceMesh, defaulting to rigid, and
        // TextureOptions carries the same version.
        val texture = TextureEffectConfig(21, strings("rigid", "faceMesh"), "rigid", r(0.0, 1.0), 0.0, r(-1.0, 15.0), -1, r(-5.0, 5.0), 0.0, TextureOptions(21))
        // A choice with options == null becomes freeform, so start and restart accept any event
        // name with mouthOpen as the default; the numeric parts stay at 0.0.
        val choiceOf = { key: String, options: List<String>?, def: String -> NamedTrack(key, 0.0, false, 0.0, 0.0, options, options == null, def) }
        // Game settings grouped by section in insertion order. Rounded fields round before they
        // clamp, so 9.6 lives rounds to 10 and then clamps to 9.
        val labels = linkedMapOf<String, List<NamedTrack>>(
            "fields" to listOf(n("seed", 0.0, 2147483647.0, 1.0, true), n("durationS", 5.0, 300.0, 30.0), n("lives", 1.0, 9.0, 3.0, true)),
            "difficulty" to listOf(n("start", 0.5, 3.0, 1.0), n("rampPerS", 0.0, 0.1, 0.01)),
            "start" to listOf(choiceOf("event", null, "mouthOpen"), n("countdownS", 0.0, 10.0, 3.0)),
            "restart" to listOf(choiceOf("event", null, "mouthOpen"), n("afterS", 0.0, 30.0, 3.0)),
            "score" to listOf(n("digits", 1.0, 6.0, 3.0, true)),
            "balance" to listOf(choiceOf("propAnchor", listOf("mouth", "nose", "forehead"), "mouth"), n("propLengthFace", 0.2, 3.0, 1.0),
                n("gain", 0.0, 5.0, 1.0), n("friction", 0.0, 1.0, 0.1), n("windMax", 0.0, 5.0, 0.5), n("deadZoneDeg", 0.0, 45.0, 5.0)),
            "mouthCatch" to listOf(n("spawnPerS", 0.1, 5.0, 1.0), n("fallSpeed", 0.1, 3.0, 0.5), n("catchRadiusFace", 0.05, 1.0, 0.3),
                n("goal", 1.0, 100.0, 10.0, true)),
            "dodge" to listOf(n("spawnPerS", 0.1, 5.0, 1.0), n("fallSpeed", 0.1, 3.0, 0.5), n("hitRadiusFace", 0.05, 1.0, 0.2)),
        )
        // Format 19 games: balance, mouthCatch and dodge key both maps; the first map gives each
        // game the role it needs (prop, item or hazard), the second a number.
        val game = ConfigSchema(19, strings("balance", "mouthCatch", "dodge"),
            strings("prop", "ball", "hazard", "life", "hint", "win", "lose", "bonus", "item", "countdown"),
            linkedMapOf("balance" to listOf("prop"), "mouthCatch" to listOf("item"), "dodge" to listOf("hazard")),
            linkedMapOf("balance" to 0, "mouthCatch" to 4, "dodge" to 4), 10, 3, labels)
        // Format 20: the events after the first six, a mood need, hold 0..5000 ms defaulting to
        // 600, and a switch margin of 0..100 % defaulting to 15.
        val tracking = ExtraParams(20, AssetNames.eventNames.drop(6), listOf("mood"),
            r(0.0, 5000.0), 600.0, r(0.0, 100.0), 15.0)
        // Each list is wrapped in a new ArrayList, and the concatenations build fresh lists, so
        // the config owns lists separate from toneBase and its neighbours.
        return RenderConfig("gfx", 1, ArrayList(toneBase), ArrayList(toneBase + toneV5), 512, 2 * MIB, 3, 2 * MIB, 3, 64 * 1024,
            ArrayList(toneBase + toneV5 + toneV6), ArrayList(reshapeBase), ArrayList(reshapeBase + reshapeV4), ArrayList(region), zones,
            strings("none", "embedded", "builtin"), transform, stickers, 4, strings("warm", "cool", "mono"), 5, strings("manifest.json"), 6,
            strings("lut.png", "thumb.jpg"), models, triggers, sheets, particles, anchorSet, postFx, modes, scene, texture, game, tracking)
    }
}
