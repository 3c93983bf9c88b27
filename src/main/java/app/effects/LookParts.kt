/*
 * Defines the immutable value classes a parsed look document is made of, plus two helpers: one
 * throws the look error and one maps an animation request to a clip name. Several classes give a
 * field a second name, such as key for name or columns for cols. These second names read the field
 * again rather than store anything.
 */
package app.effects

// The parts of a parsed look document (manifest.json), as ConfigValidator builds them.

/** A numeric look parameter: its [name], range and default. */
class ParamRange(@JvmField val name: String, @JvmField val min: Double, @JvmField val max: Double, @JvmField val default: Double) {
    /**
     * key reads name again, so the two always agree.
     */
    val key: String get() = name
}

/**
 * A game field: numbers clamp to [min, max] (rounded first when [round]) and default to
 * [defaultNumber]; with [options] (or [freeform], against the event names) it is a choice defaulting to
 * [defaultValue].
 */
class NamedTrack(
    val key: String,
    val defaultNumber: Double,
    val round: Boolean,
    val min: Double,
    val max: Double,
    val options: List<String>? = null,
    val freeform: Boolean = false,
    val defaultValue: String? = null,
) {
    val name: String get() = key
}

/** A sticker's sprite sheet: [frames] of [cols] x [rows] cells played at [fps]. */
class ContourParams(val cols: Int, val rows: Int, val frames: Int, val fps: Double, val loop: Boolean, val phaseMs: Double) {
    /**
     * columns reads cols, while count and frameCount both read frames and so always match.
     */
    val columns: Int get() = cols
    val count: Int get() = frames
    val frameCount: Int get() = frames
    /** A one-frame sheet has nothing to play. */
    val fixed: Boolean get() = frames <= 1
    /**
     * Gives the frame count as a Double; for example, 24 frames give 24.0.
     */
    val duration: Double get() = frames.toDouble()
    val framesPerSecond: Double get() = fps
}

/** One sticker of a look. */
class StickerSpec(
    val file: String,
    val anchor: String,
    val landmarks: IntArray,
    val center: DoubleArray,
    val width: Double,
    val rotation: Double,
    val opacity: Double,
    val trigger: InteractionEvent,
    val sheet: ContourParams?,
    val blend: String?,
    val clip: String?,
) {
    val spriteSheet: ContourParams? get() = sheet
}

/** One particle emitter of a look. */
class ParticleSpec(
    val atlas: String,
    val cols: Int,
    val rows: Int,
    val anchor: String,
    val offset: DoubleArray,
    val shape: String,
    val extent: DoubleArray,
    val rate: Double,
    val burst: Int,
    val max: Int,
    val lifeMs: DoubleArray,
    val speed: DoubleArray,
    val directionDeg: Double,
    val spreadDeg: Double,
    val gravity: DoubleArray,
    val drag: Double,
    val size: DoubleArray,
    val rotationDeg: DoubleArray,
    val spinDegPerS: DoubleArray,
    val swayAmp: Double,
    val swayHz: Double,
    val colorStart: DoubleArray,
    val colorEnd: DoubleArray,
    val fadeInFrac: Double,
    val blend: String,
    val seed: Long,
    val trigger: InteractionEvent,
) {
    /**
     * file and columns give emitters the same names that StickerSpec and ContourParams use for
     * their atlas and column count.
     */
    val file: String get() = atlas
    val columns: Int get() = cols
}

/** A model's toon/rim material; [matcap] -1 is none. */
class MaterialParams(
    val shading: String,
    val toonSteps: Int,
    val rimColor: DoubleArray,
    val rimPower: Double,
    val rimAmount: Double,
    val emissive: DoubleArray,
    val emissiveStrength: Double,
    val sceneLight: Double,
    val matcap: Int,
    val matcapAmount: Double,
)

/** Who made a model and under which licence. */
class Credits(val author: String, val source: String, val licence: String)

/** The stylize reveal: on event [name], over [seconds], from [fromPixelSize]. */
class TimedEvent(val name: String, val seconds: Double, val fromPixelSize: Double)

/** A parsed look: the manifest and the entry bytes it kept. */
internal class ParsedLook(
    val manifest: Preset2,
    val lut: ByteArray?,
    val layers: LinkedHashMap<String, ByteArray>,
    val stickers: LinkedHashMap<String, ByteArray>,
    val thumbnail: ByteArray?,
    val modelGlbs: Map<String, Pair<ColorParams, ByteArray>>,
    val droppedModels: List<Pair<String, String>>,
    val particles: LinkedHashMap<String, ByteArray>,
)

/** One frame of a sticker or particle atlas: its mip chain. */
typealias StickerCell = List<ImageSlice>

/** Fails a look document check with its code. */
object ConfigErrors {
    /**
     * Returns Nothing, so it fits in expressions such as x ?: ConfigErrors.fail(code, message); it
     * always throws GfxException carrying the code and message.
     */
    fun fail(code: String, message: String): Nothing = throw com.gravix.effects.GfxException(code, message)
}

/**
 * An empty request gives null. Otherwise the result is the map's value for the request if there is
 * one, else the request itself, so an unmapped name such as run resolves to run. A present
 * non-String value throws ClassCastException at the cast.
 */
object ClipNames {
    /** The clip a model's animation plays; an empty request plays none. */
    fun resolve(clipNames: Map<*, *>, requested: String): String? =
        if (requested.isEmpty()) null else clipNames[requested] as String? ?: requested
}
