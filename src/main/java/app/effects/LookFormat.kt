/*
 * Maps the single RenderConfig instance and its parameter objects onto the names the look
 * validator and the records use. Each typealias gives a class a second name, so a value under one
 * alias passes wherever another alias of the same class is expected. The extension properties are
 * computed getters with no backing field: each read goes back to the underlying field and returns
 * that same object, never a copy. Casts marked UNCHECKED_CAST check only the container class at
 * runtime; a wrong element type surfaces as a ClassCastException where an element is later read.
 */
package app.effects

// Parts of the look format spec (RenderConfig) that the Java records name, and the names the
// validator reads them under. One filled instance is built by EffectConfig.lock.

typealias GameContext = RenderConfig
/**
 * GameContext and ArchiveLimits are RenderConfig itself, not separate types.
 */
typealias ArchiveLimits = RenderConfig
typealias ParticleConfig = ModelContext
typealias GameSchema = ConfigSchema
/**
 * TrackingOptions and MoodSettings are the same ExtraParams class, so either name accepts the same
 * instance.
 */
typealias TrackingOptions = ExtraParams
typealias MoodSettings = ExtraParams
/**
 * A function from any value and a key name to a Double.
 */
typealias ReaderFunction = (Any?, String) -> Double
typealias LayerSpec = StickerSpec
typealias Slot = Preset

/** formatVersion 2: layers, their archive group and the archive-level caps. */
class TransformParams(
    @JvmField val version: Int,
    val types: ArrayList<String>,
    val files: ArrayList<String>,
    val blends: ArrayList<String>,
    val defaultBlend: String,
    val minOpacity: Double,
    val maxOpacity: Double,
    val defaultOpacity: Double,
    val maxCount: Int,
    val maxBytes: Int,
    val maxEntries: Int,
    val entryCap: Int,
    val sides: List<Int>,
    val lutCap: Int,
    val thumbCap: Int,
) {
    /**
     * Reads through to files; for the built spec that is layer0.png to layer3.png.
     */
    val entryNames: List<String> get() = files
}

/** Trigger choices and defaults (formatVersion 9). */
class InteractionDefaults(val initialState: String, val initialChoices: List<String>, val fadeMs: Double, val fadeRangeMs: DoubleArray)

/** formatVersion 9: triggers; [maxBytes] caps a file without models from here on. */
class LayerDefaults(
    @JvmField val version: Int,
    val label: String,
    val kind: String,
    val actions: ArrayList<String>,
    val maxBytes: Int,
    val interaction: InteractionDefaults,
)

/** formatVersion 10: sprite sheets on stickers; ranges are [lo, hi, default]. */
class StickerDefaults(
    @JvmField val version: Int,
    val pool: List<String>,
    val loop: Boolean,
    val colsRange: DoubleArray,
    val rowsRange: DoubleArray,
    val framesRange: DoubleArray,
    val fpsRange: DoubleArray,
    val phaseMsRange: DoubleArray,
    val minCellSide: Int,
    val maxFrames: Int,
)

/** formatVersion 11: particle emitters and their archive group. */
class ModelContext(
    @JvmField val version: Int,
    val atlases: ArrayList<String>,
    val max: Int,
    val maxAlive: Int,
    val anchors: ArrayList<String>,
    val defaultAnchor: String,
    val shapes: ArrayList<String>,
    val defaultShape: String,
    val blends: ArrayList<String>,
    val defaultBlend: String,
    /** [lo, hi] ranges by anchor group; [maxesByAnchor] holds the defaults. */
    val minsByAnchor: Map<String, Map<String, DoubleArray>>,
    val maxesByAnchor: Map<String, Map<String, DoubleArray>>,
    val scalarRanges: Map<String, DoubleArray>,
    val integerRanges: Map<String, DoubleArray>,
    val arrayRanges: Map<String, DoubleArray>,
    val arrayDefaults: Map<String, DoubleArray>,
    val maxBytes: Int,
    val maxEntries: Int,
    val maxEntriesWithModels: Int,
    val entryCap: Int,
    val minSide: Int,
    val maxSide: Int,
    val minCellSide: Int,
) {
    /**
     * Reads through to atlases, which are particle0.png to particle3.png in the built spec.
     */
    val entryNames: List<String> get() = atlases
}

/** formatVersion 13: post effects; [defaultValues] and [knownKeys] ([lo, hi]) cover every key. */
class PostFxDefaults(
    @JvmField val version: Int,
    val keys: List<String>,
    val vectorKeys: List<String>,
    val defaultValues: Map<String, DoubleArray>,
    val knownKeys: Map<String, DoubleArray>,
)

/** formatVersion 20: tracking needs, tracking events and the mood block. */
class ExtraParams(
    @JvmField val version: Int,
    val events: List<String>,
    val allowedNeeds: List<String>,
    val holdMsRange: DoubleArray,
    val holdMsDefault: Double,
    val switchMarginPctRange: DoubleArray,
    val switchMarginPctDefault: Double,
)

/** Options of the texture effects (formatVersion 21). */
class TextureOptions(@JvmField val version: Int)

/** formatVersion 17: model springs, clips, material and credits; [minVersion]/[limit] gate the model check. */
class SceneSettings(
    @JvmField val segmentCount: Int,
    val pool: List<String>,
    val substeps: Int,
    val layerCount: Int,
    val stiffnessRange: DoubleArray, val stiffnessDefault: Double,
    val dampingRange: DoubleArray, val dampingDefault: Double,
    val gravityRange: DoubleArray, val gravityDefault: DoubleArray,
    val radiusRange: DoubleArray, val radiusDefault: Double,
    val maxAngleRange: DoubleArray, val maxAngleDefault: Double,
    val crossfadeRange: DoubleArray, val crossfadeDefault: Double,
    val toonStepsRange: DoubleArray, val toonStepsDefault: Int,
    val rimColorRange: DoubleArray, val rimColorDefault: DoubleArray,
    val rimPowerRange: DoubleArray, val rimPowerDefault: Double,
    val rimAmountRange: DoubleArray, val rimAmountDefault: Double,
    val emissiveRange: DoubleArray, val emissiveDefault: DoubleArray,
    val emissiveStrengthRange: DoubleArray, val emissiveStrengthDefault: Double,
    val sceneLightRange: DoubleArray, val sceneLightDefault: Double,
    val defaultShading: String,
    val shadingModes: List<String>,
    val enabled: Boolean,
    val events: List<String>,
    val creditsFilter: Int,
    val vertexCount: Int,
    val minVersion: Int,
    val limit: Int,
) {
    // The version comes from segmentCount, the first constructor argument; the built spec passes
    // 17, which matches formatVersion 17.
    val version: Int get() = segmentCount

    /** The material a model gets when it names none. */
    fun toRenderState() = MaterialParams(defaultShading, toonStepsDefault, rimColorDefault.copyOf(), rimPowerDefault, rimAmountDefault,
        emissiveDefault.copyOf(), emissiveStrengthDefault, sceneLightDefault, -1, 0.0)

    companion object {
        // These are the physics keys, each with a Range and Default pair above; in the built spec,
        // for example, stiffness is [0, 1] with default 0.5.
        val PHYSICS_KEYS = listOf("stiffness", "damping", "gravity", "radius", "maxAngleDeg")
        // The material keys line up with MaterialParams fields. toRenderState fills them from the
        // defaults and copies the two colour arrays, so changing a returned material leaves the
        // defaults intact. It sets matcap to -1 and matcapAmount to 0.0.
        val MATERIAL_KEYS = listOf("shading", "toonSteps", "rimColor", "rimPower", "rimAmount", "emissive", "emissiveStrength", "sceneLight")
    }
}

// RenderConfig under the validator's names.
val RenderConfig.format: String get() = name
/**
 * Unchecked: the cast verifies only that signatureValues is a List; an element that is not an Int
 * fails when it is read as one.
 */
@Suppress("UNCHECKED_CAST") val RenderConfig.versions: List<Int> get() = signatureValues as List<Int>
/**
 * The three tone parameter lists; each cast requires an ArrayList, so any other List there throws
 * ClassCastException on the first read.
 */
@Suppress("UNCHECKED_CAST") val RenderConfig.toneDefault get() = stages as ArrayList<ParamRange>
@Suppress("UNCHECKED_CAST") val RenderConfig.toneFallback get() = filters as ArrayList<ParamRange>
@Suppress("UNCHECKED_CAST") val RenderConfig.toneChoices get() = sounds as ArrayList<ParamRange>
/**
 * The reshape and region parameter lists, cast the same way to ArrayList<ParamRange>.
 */
@Suppress("UNCHECKED_CAST") val RenderConfig.reshapeDefault get() = images as ArrayList<ParamRange>
@Suppress("UNCHECKED_CAST") val RenderConfig.reshapeChoices get() = models as ArrayList<ParamRange>
@Suppress("UNCHECKED_CAST") val RenderConfig.regionChoices get() = shapes as ArrayList<ParamRange>
/**
 * These five cast to List, so any List implementation passes; only their elements stay unchecked.
 */
@Suppress("UNCHECKED_CAST") val RenderConfig.regions get() = particles as List<ScoredRegion>
@Suppress("UNCHECKED_CAST") val RenderConfig.lutSources get() = lights as List<String>
@Suppress("UNCHECKED_CAST") val RenderConfig.builtinLuts get() = tracks as List<String>
@Suppress("UNCHECKED_CAST") val RenderConfig.requiredEntries get() = events as List<String>
@Suppress("UNCHECKED_CAST") val RenderConfig.optionalEntries get() = markers as List<String>
/**
 * Renamed scalar fields, read without any conversion.
 */
val RenderConfig.lutSize get() = width
val RenderConfig.byteLimit get() = height
val RenderConfig.entryLimit get() = fps
val RenderConfig.baseMaxBytes get() = frameCount
val RenderConfig.baseMaxEntries get() = seed
val RenderConfig.manifestCap get() = sampleRate
/**
 * These caps are read through the transform group. In the built spec lutCap is 1 MiB (1,048,576
 * bytes) and thumbCap is 256 KiB (262,144 bytes).
 */
val RenderConfig.lutCap get() = transform.lutCap
val RenderConfig.thumbCap get() = transform.thumbCap
/**
 * Four names for the same transform object, so a change made through one is seen through all of
 * them.
 */
val RenderConfig.layerParams get() = transform
val RenderConfig.topLevel get() = transform
val RenderConfig.firstAssetGroup get() = transform
fun RenderConfig.legacyLimits() = transform
/**
 * Four names for params, the same object each time.
 */
val RenderConfig.stickerParams get() = params
val RenderConfig.renderParams get() = params
val RenderConfig.secondAssetGroup get() = params
fun RenderConfig.animatedLimits() = params
/**
 * legacyVersion and animatedVersion both read layerCount, so they always agree; the next two pairs
 * share maxDepth and budget the same way.
 */
val RenderConfig.legacyVersion get() = layerCount
val RenderConfig.animatedVersion get() = layerCount
val RenderConfig.fallbackVersion get() = maxDepth
val RenderConfig.animatedRevision get() = maxDepth
val RenderConfig.betaVersion get() = budget
val RenderConfig.animatedPatch get() = budget
/**
 * faceMask, scene, model and modelLimits() all return maskParams.
 */
val RenderConfig.faceMask get() = maskParams
val RenderConfig.scene get() = maskParams
val RenderConfig.model get() = maskParams
fun RenderConfig.modelLimits() = maskParams
val RenderConfig.triggerSpec get() = layerDefaults
/**
 * Goes through layerDefaults; in the built spec it yields the auto/on/off interaction defaults
 * with a fade range of 0 to 2000 ms.
 */
val RenderConfig.interaction get() = layerDefaults.interaction
/**
 * Four names for stickerDefaults, the format 10 sprite-sheet limits.
 */
val RenderConfig.lookParams get() = stickerDefaults
val RenderConfig.stickerLimits get() = stickerDefaults
val RenderConfig.layerRevision get() = stickerDefaults
fun RenderConfig.sheetLimits() = stickerDefaults
/**
 * Three names for modelContext, the format 11 particle group.
 */
val RenderConfig.animParams get() = modelContext
val RenderConfig.thirdAssetGroup get() = modelContext
fun RenderConfig.particleLimits() = modelContext
/**
 * colorSpec, anchorSet and sceneSpec all return modelData.
 */
val RenderConfig.colorSpec get() = modelData
val RenderConfig.anchorSet get() = modelData
val RenderConfig.sceneSpec get() = modelData
val RenderConfig.scenePatch get() = postFxDefaults
fun RenderConfig.renderSpec() = modeConfig
/**
 * pickers, effectSpec and modelCheck() return sceneSettings, while modelPhysics and extendedSpec
 * below return textureEffects.
 */
val RenderConfig.pickers get() = sceneSettings
val RenderConfig.effectSpec get() = sceneSettings
fun RenderConfig.modelCheck() = sceneSettings
val RenderConfig.modelPhysics get() = textureEffects
val RenderConfig.extendedSpec get() = textureEffects
/**
 * gameSpec, gameSchema and overlaySpec all return configSchema.
 */
val RenderConfig.gameSpec get() = configSchema
val RenderConfig.gameSchema get() = configSchema
val RenderConfig.overlaySpec get() = configSchema
/**
 * tracking and motionSpec both return extra.
 */
val RenderConfig.tracking get() = extra
val RenderConfig.motionSpec get() = extra
// The parameter lists the Flutter side is offered: the newest of each.
val RenderConfig.tone get() = toneChoices
/**
 * tone, region and reshape, like the three *Params names below, return the *Choices lists;
 * shapeParams alone returns reshapeDefault instead.
 */
val RenderConfig.region get() = regionChoices
val RenderConfig.reshape get() = reshapeChoices
val RenderConfig.toneParams get() = toneChoices
val RenderConfig.regionParams get() = regionChoices
val RenderConfig.reshapeParams get() = reshapeChoices
val RenderConfig.shapeParams get() = reshapeDefault

// RenderParams: stickers (formatVersion 3) and their archive group.
val RenderParams.version get() = rows
/**
 * files and entryNames read the same bands list; files requires an ArrayList, while entryNames
 * accepts any List.
 */
@Suppress("UNCHECKED_CAST") val RenderParams.files get() = bands as ArrayList<String>
@Suppress("UNCHECKED_CAST") val RenderParams.entryNames get() = bands as List<String>
@Suppress("UNCHECKED_CAST") val RenderParams.anchors get() = pathList as ArrayList<String>
/**
 * Renamed RenderParams fields, read without conversion.
 */
val RenderParams.maxStickers get() = cols
val RenderParams.maxLandmark get() = count
val RenderParams.rotations: DoubleArray get() = marks
val RenderParams.screenWidth get() = radius
val RenderParams.minSide get() = minLevel
val RenderParams.maxSide get() = maxLevel
val RenderParams.maxEntries get() = depth
val RenderParams.maxBytes get() = segments
val RenderParams.entryCap get() = gridSize

// FaceMaskParams: models (formatVersion 8) and their archive group.
val FaceMaskParams.version get() = faceCount
/**
 * The property version and the function formatVersion() both return faceCount, so they always
 * agree.
 */
fun FaceMaskParams.formatVersion() = faceCount
/**
 * files and entryNames are two views of the same points list.
 */
@Suppress("UNCHECKED_CAST") val FaceMaskParams.files get() = points as ArrayList<String>
@Suppress("UNCHECKED_CAST") val FaceMaskParams.entryNames get() = points as List<String>
@Suppress("UNCHECKED_CAST") val FaceMaskParams.anchors get() = groups as ArrayList<String>
/**
 * events and actions are views of layers and shapes, both cast to ArrayList<String>.
 */
@Suppress("UNCHECKED_CAST") val FaceMaskParams.events get() = layers as ArrayList<String>
@Suppress("UNCHECKED_CAST") val FaceMaskParams.actions get() = shapes as ArrayList<String>
val FaceMaskParams.maxModels get() = width
val FaceMaskParams.maxBytes get() = height
val FaceMaskParams.maxEntries get() = startIndex
val FaceMaskParams.entryCap get() = endIndex
val FaceMaskParams.offsetMin: DoubleArray get() = xs
val FaceMaskParams.offsetMax: DoubleArray get() = ys
val FaceMaskParams.rotationMin: DoubleArray get() = zs
val FaceMaskParams.rotationMax: DoubleArray get() = cs
val FaceMaskParams.scaleRange: DoubleArray get() = ws
val FaceMaskParams.headScaleRange: DoubleArray get() = weights
val FaceMaskParams.scaleDefault get() = scale
val FaceMaskParams.defaultEvent: String get() = label
val FaceMaskParams.defaultAction: String get() = kind
/**
 * ClipNames.resolve looks names up in this map and reads its values as String? there.
 */
val FaceMaskParams.clipNames: Map<*, *> get() = lookupMap

// ModelData: the iris anchors and sticker blend/clip (formatVersion 12).
@Suppress("UNCHECKED_CAST") val ModelData.names get() = anchorNames as ArrayList<String>
/**
 * blends and clips require ArrayLists; names is the anchor list.
 */
@Suppress("UNCHECKED_CAST") val ModelData.blends get() = blendModes as ArrayList<String>
@Suppress("UNCHECKED_CAST") val ModelData.clips get() = clipModes as ArrayList<String>
val ModelData.offsets: DoubleArray get() = centerRange
val ModelData.scales: DoubleArray get() = widthRange

// ModeConfig / PresetConfig: stylize and screen effects (16), the stylize extension (18).
@Suppress("UNCHECKED_CAST") val ModeConfig.stylizeParams get() = stylize as List<Preset>
@Suppress("UNCHECKED_CAST") val ModeConfig.screenFxParams get() = screenFx as List<Preset>
/**
 * extension, recording and variant return the same nullable preset, so all three are null
 * together.
 */
val ModeConfig.extension: PresetConfig? get() = preset
val ModeConfig.recording: PresetConfig? get() = preset
val ModeConfig.variant: PresetConfig? get() = preset
val PresetConfig.version get() = kind
@Suppress("UNCHECKED_CAST") val PresetConfig.params get() = items as List<Preset>
@Suppress("UNCHECKED_CAST") val PresetConfig.modeValues get() = filters as List<String>
@Suppress("UNCHECKED_CAST") val PresetConfig.revealParams get() = overlays as List<Preset>

// TextureEffectConfig: matcap and bind (formatVersion 21).
val TextureEffectConfig.version get() = kind
@Suppress("UNCHECKED_CAST") val TextureEffectConfig.bindModes get() = layers as List<String>
val TextureEffectConfig.defaultBind: String get() = shader
val TextureEffectConfig.matcapRange: DoubleArray get() = offsets
val TextureEffectConfig.matcapDefault get() = steps.toDouble()
val TextureEffectConfig.matcapAmountRange: DoubleArray get() = tint
val TextureEffectConfig.matcapAmountDefault get() = strength
val TextureEffectConfig.bindOffsetRange: DoubleArray get() = scales
val TextureEffectConfig.bindOffsetDefault get() = radius

// FrameTiming holds a PNG header: (width, bitDepth, colourType, interlace, height).
fun FrameTiming.width() = startMs
/**
 * width() and height() are functions that read startMs and endMs. FrameTiming's own width property
 * holds the bit depth, so .width and .width() give different values.
 */
fun FrameTiming.height() = endMs
fun FrameTiming.bitDepth() = width
fun FrameTiming.colourType() = height
/**
 * interlace is a property, unlike the four header functions above.
 */
val FrameTiming.interlace get() = layers

// LayerMaps holds the stylize / screenFx values: strings, numbers, vectors and the reveal.
@Suppress("UNCHECKED_CAST") val LayerMaps.strings get() = stringValues as LinkedHashMap<String, String>
/**
 * The LinkedHashMap casts keep the maps' insertion order for iteration; a plain HashMap underneath
 * would throw ClassCastException on the first read.
 */
@Suppress("UNCHECKED_CAST") val LayerMaps.numbers get() = numberValues as LinkedHashMap<String, Double>
@Suppress("UNCHECKED_CAST") val LayerMaps.vectors get() = vectorValues as LinkedHashMap<String, DoubleArray>
/**
 * Nullable, so every caller has to handle a look without a reveal.
 */
val LayerMaps.reveal: TimedEvent? get() = revealEvent
