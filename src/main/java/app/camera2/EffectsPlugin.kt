/*
 * Bridges a Flutter method channel to a native camera effects session. onMethodCall dispatches
 * each named call, and most calls need a running CameraState in session; without one they reply
 * E_NOT_STARTED. Blocking work such as warm-up, start, look loading and cache work is queued on a
 * two-thread executor inside task objects that carry the MethodChannel.Result, while main-thread
 * work is posted to mainHandler. Look changes flow through composeLook, which merges the session's
 * base look, adjustments, LUT and overlay into a new EffectConfig and stores it in the renderer's
 * pendingResult. Engine attach registers the channel and pack listener, activity attach supplies
 * the LifecycleOwner and permission callbacks, and releaseSession tears everything down on stop or
 * detach.
 */
package app.camera2

import app.analytics.PendingCall
import app.common.ActionTask
import app.compat.PermissionCompat
import app.effects.AnalysisMode
import app.effects.BeautyParamMapper
import app.effects.BytesPayload
import app.effects.CodedError
import app.effects.EffectConfig
import app.effects.FaceMeshUtils
import app.effects.FilePayload
import app.effects.GlobalFlags
import app.effects.KeyValuePayload
import app.effects.LensFacing
import app.effects.LicenseManager
import app.effects.LookLoader
import app.effects.LookTask
import app.effects.ModelPayload
import app.effects.MoodParams
import app.effects.NamedThreadFactory
import app.effects.SchemaRegistry
import app.effects.TextPayload
import app.effects.TextSource
import app.effects.regionParams
import app.effects.reshapeParams
import app.effects.shapeParams
import app.effects.toneParams
import app.gfx.loader.GfxLoader
import app.packs.PackDownloading
import app.packs.PackFailed
import app.packs.PackManager
import app.packs.PackNotInstalled
import app.packs.PackReady
import app.packs.PackState
import app.webrtc.YuvCapturer
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.LifecycleOwner
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.TextureRegistry
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Flutter plugin driving the camera effects pipeline over the "gravix_effects"
 * method channel.
 */
class EffectsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    PluginRegistry.RequestPermissionsResultListener {

    /**
     * Created in onAttachedToEngine, together with appContext and textureRegistry below; reading
     * any of these three before that throws UninitializedPropertyAccessException.
     */
    lateinit var channel: MethodChannel
    lateinit var appContext: Context
    lateinit var textureRegistry: TextureRegistry

    /**
     * Non-null only while an activity is attached. startStream needs it to be a LifecycleOwner,
     * and requestCameraPermission needs it to open the dialog.
     */
    var activity: Activity? = null
    /**
     * Kept so the permission listener is removed from the same binding it was added to. A
     * config-change detach leaves it set; only a full detach clears it.
     */
    var activityBinding: ActivityPluginBinding? = null
    /**
     * Non-null while a session runs; nearly every channel method checks it first. startStream does
     * not assign it itself. releaseSession nulls it before the teardown, so every later call sees
     * no session.
     */
    @JvmField var session: CameraState? = null
    /** Parked result while the OS camera-permission dialog is open. */
    var pendingPermissionResult: MethodChannel.Result? = null

    /**
     * Bound to the main looper. warmUp posts its main-thread part here, and switchCamera posts
     * SwitchCameraTask here.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    // Two shared worker threads for blocking bridge work.
    val executor = Executors.newFixedThreadPool(2, NamedThreadFactory(3))
    /**
     * Holds the future from the first warmUp. Only warmUp assigns it and nothing here clears it,
     * so every later warmUp returns this same future, even after it has completed.
     */
    var pendingFuture: Future<*>? = null

    /**
     * Start options copied from the start call. startStream overwrites them on every start, even
     * when that call then fails its activity or permission check.
     */
    var autoResolution = false
    var performanceMode: AnalysisMode = AnalysisMode.QUALITY
    var lowEndFilter: String = "auto"
    var faceExposure = true
    /**
     * Added to PackManager.listeners with addIfAbsent on engine attach and removed on detach, so
     * attaching again does not register this same instance twice.
     */
    val packListener = PackStatusListener(this, 0)
    /**
     * Unregistered and cleared at the top of releaseSession; runCatching swallows any failure to
     * unregister.
     */
    var receiver: SessionReceiver? = null

    companion object {
        /**
         * onRequestPermissionsResult uses this code to tell this plugin's dialog apart from other
         * permission requests in the same activity.
         */
        private const val CAMERA_PERMISSION_REQUEST = 28504

        /** Routes the sink's frames to the texture or the YUV path, or detaches both when not streaming. */
        fun attachStreamSinks(state: CameraState) {
            // When not streaming, both forwarders are set to null. When streaming with a capturer,
            // exactly one forwarder is created, chosen by the capturer's texturePath flag.
            val sink = if (state.enabled) state.capturer else null
            // A new FrameForwarder is built on every call, so calling this twice replaces the
            // forwarder objects even when the chosen path is unchanged.
            state.renderer.texturePathForwarder =
                if (sink != null && (sink as YuvCapturer).texturePath) FrameForwarder(sink) else null
            state.renderer.yuvPathForwarder =
                if (sink != null && !(sink as YuvCapturer).texturePath) FrameForwarder(sink) else null
        }

        /** Merges a map argument into [target]; a null value removes the key. */
        fun mergeAdjustments(call: MethodCall, key: String, target: HashMap<String, Float>) {
            // When the argument is absent, target is left untouched, so setAdjustments can send
            // only some groups and keep the stored values of the others.
            val values = call.argument<Map<String, Any?>>(key) ?: return
            for ((name, value) in values) {
                if (value == null) {
                    target.remove(name)
                    continue
                }
                // Values are stored unclamped, so an int 1 from Dart becomes 1.0f; composeLook
                // clamps them later. A non-number value throws ClassCastException, and any keys
                // earlier in the map have already been merged by then.
                target[name] = (value as Number).toFloat()
            }
        }

        /**
         * Unpack a pack state into a method-channel map.
         */
        fun packStatusMap(state: PackState): Map<String, Any?> = when (state) {
            is PackDownloading -> mapOf(
                "state" to "downloading",
                "progress" to state.progress.toDouble(),
                "bytesDone" to state.bytesDone,
                "bytesTotal" to state.bytesTotal,
            )
            is PackFailed -> mapOf("state" to "failed", "code" to state.code, "message" to state.message)
            // These two are matched by equality rather than `is`. Because the `when` is used as an
            // expression with no else branch, it has to cover every PackState case to compile.
            PackReady -> mapOf("state" to "ready")
            PackNotInstalled -> mapOf("state" to "notInstalled")
        }

        /** "auto" | "saver"; anything else means quality. */
        fun parsePerformanceMode(s: String?): AnalysisMode = when (s) {
            "auto" -> AnalysisMode.AUTO
            "saver" -> AnalysisMode.SAVER
            else -> AnalysisMode.QUALITY
        }

        /**
         * Parse a look source ("builtin", "asset", "file", "bytes" or "url") from a method call.
         */
        @Throws(CodedException::class)
        fun parseLookSource(call: MethodCall): FaceMeshUtils {
            // An absent or null "source" map throws CodedException E_ARGS. Inside each branch the
            // fields are cast directly, so a missing required field throws a cast or null error
            // instead of a CodedException.
            val m = call.argument<Map<String, Any?>>("source")
                ?: throw CodedException("E_ARGS", "source missing")
            return when (m["type"]) {
                "builtin" -> TextPayload(m["name"] as String)
                "asset" -> {
                    // Turns the Dart asset path into the lookup key Flutter uses for that asset
                    // inside the app bundle.
                    val lk = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(m["path"] as String)
                    TextSource(lk)
                }
                "file" -> FilePayload(File(m["path"] as String))
                "bytes" -> BytesPayload(m["bytes"] as ByteArray)
                "url" -> KeyValuePayload(m["url"] as String, m["sha256"] as String?)
                else -> throw CodedException("E_ARGS", "unknown source type ${m["type"]}")
            }
        }
    }

    /** Shared tail of setLookBytes / setLookFile. */
    fun applyLookSource(source: FaceMeshUtils, result: MethodChannel.Result) {
        // The caller has already loaded the look before this session check, so with no session the
        // loaded look is discarded.
        val state = session
        if (state == null) { result.error("E_NOT_STARTED", "call start() first", null); return }
        // A ModelPayload becomes the session's base look and the reply is its display name. A
        // CodedError forwards its own code and message. Any other subtype throws, which
        // onMethodCall reports as E_INTERNAL.
        when (source) {
            is ModelPayload -> {
                setLook(state, source.config)
                result.success(source.config.displayName)
            }
            is CodedError ->
                result.error(source.errorCode, source.errorMessage, null)
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Builds the look that is rendered: the base look plus the session's adjustments,
     * LUT and overlay. Unknown or unmapped parameters are reported as warnings.
     */
    fun composeLook(state: CameraState, base: EffectConfig): EffectConfig {
        val toneValues = state.toneValues
        val regionValues = state.regionValues
        val reshapeValues = state.reshapeValues
        val lipTint = state.lipTint
        val blushColor = state.blushColor
        val bitmap = state.lutBitmap
        val lutName = state.lutName
        val overlay = state.overlay
        // The schema gives each known parameter its allowed min and max. A key that the schema
        // knows but the assignments below lack still produces a warning rather than being dropped
        // silently.
        val schema = EffectConfig.loader.schema(appContext)
        // This sentinel is compared by identity below: a session LUT that is this exact object
        // means "no LUT at all".
        val noLut = BeautyParamMapper.placeholderBitmap
        val warnings = ArrayList<String>()

        // The tone adjustments below are written to this copy, so base.anchor keeps the loaded
        // look's values and can be recomposed from later.
        val tone = base.anchor.copy()
        // From the overlay's tone block only the color shift is taken, and only when the overlay
        // sets one; otherwise the base look's color shift stays.
        if (overlay != null) {
            val overlayTone = overlay.anchor
            if (overlayTone.hasColorShift) {
                tone.colorShiftR = overlayTone.colorShiftR
                tone.colorShiftG = overlayTone.colorShiftG
                tone.colorShiftB = overlayTone.colorShiftB
                tone.hasColorShift = true
            }
        }
        // Each session value is clamped to its schema range, so smoothness 1.7 with a range of [0,
        // 1] becomes 1.0. Keys unknown to the schema are skipped with a warning and never reach
        // the engine.
        for ((key, raw) in toneValues) {
            val range = SchemaRegistry.findByName(key, schema.toneParams)
            if (range == null) {
                warnings.add("unknown tone parameter '$key'")
                continue
            }
            val value = raw.coerceIn(range.min.toFloat(), range.max.toFloat())
            when (key) {
                "foundation" -> tone.foundation = value
                "lutIntensity" -> tone.lutIntensity = value
                "smoothness" -> tone.smoothness = value
                "eyeColor" -> tone.eyeColor = value
                "temporal" -> tone.temporal = value
                "eyeBag" -> tone.eyeBag = value
                "globalTone" -> tone.globalTone = value
                "whiten" -> tone.whiten = value
                "catchLight" -> tone.catchLight = value
                "meshMask" -> tone.meshMask = value
                "browContrast" -> tone.browContrast = value
                "blemish" -> tone.blemish = value
                "temp" -> tone.temp = value
                "tint" -> tone.tint = value
                "detailSmooth" -> tone.detailSmooth = value
                "brightness" -> tone.brightness = value
                "spotRemove" -> tone.spotRemove = value
                "clarity" -> tone.clarity = value
                "redness" -> tone.redness = value
                "vibrance" -> tone.vibrance = value
                "bgDenoise" -> tone.bgDenoise = value
                "wrinkle" -> tone.wrinkle = value
                "sharpen" -> tone.sharpen = value
                else -> warnings.add("tone parameter '$key' has no engine field")
            }
        }

        // Region adjustments follow the same clamp-or-warn rule, applied to a copy of the base
        // look's exposure block.
        val region = base.exposure.copy()
        for ((key, raw) in regionValues) {
            val range = SchemaRegistry.findByName(key, schema.regionParams)
            if (range == null) {
                warnings.add("unknown region parameter '$key'")
                continue
            }
            val value = raw.coerceIn(range.min.toFloat(), range.max.toFloat())
            when (key) {
                "underEye" -> region.underEye = value
                "eyeBright" -> region.eyeBright = value
                "blush" -> region.blush = value
                "teeth" -> region.teeth = value
                "lipTint" -> region.lipTint = value
                else -> warnings.add("region parameter '$key' has no engine field")
            }
        }
        // Each color needs at least three components, and each channel is clamped to [0, 1], so
        // [1.2, 0.5, -0.1] becomes [1.0, 0.5, 0.0]. A null or shorter array leaves the base look's
        // color as it is.
        if (lipTint != null && lipTint.size >= 3) {
            region.lipTintR = lipTint[0].coerceIn(0.0f, 1.0f)
            region.lipTintG = lipTint[1].coerceIn(0.0f, 1.0f)
            region.lipTintB = lipTint[2].coerceIn(0.0f, 1.0f)
        }
        if (blushColor != null && blushColor.size >= 3) {
            region.blushR = blushColor[0].coerceIn(0.0f, 1.0f)
            region.blushG = blushColor[1].coerceIn(0.0f, 1.0f)
            region.blushB = blushColor[2].coerceIn(0.0f, 1.0f)
        }

        // A reshape key is looked up in reshapeParams first and in shapeParams only if not found
        // there, so it takes its range from the first list that has it. Results go into a copy of
        // the base look's timing block.
        val reshape = base.timing.copy()
        for ((key, raw) in reshapeValues) {
            val range = SchemaRegistry.findByName(key, schema.reshapeParams)
                ?: SchemaRegistry.findByName(key, schema.shapeParams)
            if (range == null) {
                warnings.add("unknown reshape parameter '$key'")
                continue
            }
            val value = raw.coerceIn(range.min.toFloat(), range.max.toFloat())
            when (key) {
                "browHeight" -> reshape.browHeight = value
                "eyeTilt" -> reshape.eyeTilt = value
                "eyeDistance" -> reshape.eyeDistance = value
                "jawWidth" -> reshape.jawWidth = value
                "eyePosition" -> reshape.eyePosition = value
                "eyeHeight" -> reshape.eyeHeight = value
                "bigEyes" -> reshape.bigEyes = value
                "chinWidth" -> reshape.chinWidth = value
                "chin" -> reshape.chin = value
                "jawV" -> reshape.jawV = value
                "nose" -> reshape.nose = value
                "mouthPosition" -> reshape.mouthPosition = value
                "browTilt" -> reshape.browTilt = value
                "forehead" -> reshape.forehead = value
                "faceSlim" -> reshape.faceSlim = value
                "lipFullness" -> reshape.lipFullness = value
                "noseBridge" -> reshape.noseBridge = value
                "smileLift" -> reshape.smileLift = value
                "cheekbones" -> reshape.cheekbones = value
                "noseLength" -> reshape.noseLength = value
                "mouthWidth" -> reshape.mouthWidth = value
                "noseTip" -> reshape.noseTip = value
                else -> warnings.add("reshape parameter '$key' has no engine field")
            }
        }

        // No session LUT keeps the base look's LUT; the sentinel bitmap clears it.
        val (lutBitmap, lutSource, lutLabel) = when {
            // With no session LUT, the base look's bitmap, source and name are kept. A session LUT
            // with a name gives source "builtin" and that name as label. A session LUT without a
            // name gives "embedded" and an empty label.
            bitmap == null -> Triple(base.lutBitmap, base.lutSource, base.lutName)
            // The sentinel is compared with ===, so only that exact bitmap object clears the LUT
            // and sets the source to "none".
            bitmap === noLut -> Triple(null, "none", "")
            else -> Triple(bitmap, if (lutName != null) "builtin" else "embedded", lutName ?: "")
        }

        // Merged base/overlay lists are cached by the identity of their inputs.
        val overlays = if (overlay == null) {
            base.layers
        } else {
            val baseItems = base.layers
            val overlayItems = overlay.layers
            // The cache lives in SchemaRegistry, is shared by every composition, and is guarded by
            // locking SchemaRegistry.INSTANCE. Keys compare the lists with !==, so a new list with
            // equal contents still rebuilds the merge.
            synchronized(SchemaRegistry.INSTANCE) {
                val key = SchemaRegistry.layersKey
                if (key == null || key.first !== baseItems || key.second !== overlayItems) {
                    SchemaRegistry.layersKey = Pair(baseItems, overlayItems)
                    // Base layers come first and at most four are kept, so overlay layers are
                    // dropped once the base look already has four.
                    SchemaRegistry.mergedLayers = (baseItems + overlayItems).take(4)
                }
                SchemaRegistry.mergedLayers
            }
        }
        // When the overlay has a non-null camera, its stickers replace the base stickers entirely
        // instead of being merged.
        val particles = if (overlay == null) {
            base.stickers
        } else if (overlay.camera != null) {
            overlay.stickers
        } else {
            val baseItems = base.stickers
            val overlayItems = overlay.stickers
            synchronized(SchemaRegistry.INSTANCE) {
                val key = SchemaRegistry.stickersKey
                if (key == null || key.first !== baseItems || key.second !== overlayItems) {
                    SchemaRegistry.stickersKey = Pair(baseItems, overlayItems)
                    // Merged stickers are capped at eight, with base items first.
                    SchemaRegistry.mergedStickers = (baseItems + overlayItems).take(8)
                }
                SchemaRegistry.mergedStickers
            }
        }
        // lutData always comes from the base look, even when a session LUT replaces the bitmap
        // above.
        val maskData = base.lutData
        // When the overlay is mirrored, the scene models, loop, opacity, dropped models and
        // credits are all taken from the overlay; otherwise they are all taken from the base, so
        // the two are never mixed.
        val sceneLayers = if (overlay != null && overlay.mirrored) overlay.models3d else base.models3d
        // && binds tighter than ||, so hasScene is true when either the overlay or the base look
        // is mirrored.
        val hasScene = overlay != null && overlay.mirrored || base.mirrored
        val sceneLoop = if (overlay != null && overlay.mirrored) overlay.active else base.active
        val sceneOpacity = if (overlay != null && overlay.mirrored) overlay.intensity else base.intensity
        val sceneItems = if (overlay != null && overlay.mirrored) overlay.droppedModels else base.droppedModels
        val textures = if (overlay == null) {
            base.emitters
        } else {
            val baseItems = base.emitters
            val overlayItems = overlay.emitters
            synchronized(SchemaRegistry.INSTANCE) {
                val key = SchemaRegistry.emittersKey
                if (key == null || key.first !== baseItems || key.second !== overlayItems) {
                    SchemaRegistry.emittersKey = Pair(baseItems, overlayItems)
                    // Merged emitters are capped at four, with base items first.
                    SchemaRegistry.mergedEmitters = (baseItems + overlayItems).take(4)
                }
                SchemaRegistry.mergedEmitters
            }
        }
        // For post effects, stylize and screen effects, the overlay's group replaces the base
        // group whole when it sets anything (hasEffects, needsProcessing, or a screenFx name other
        // than "none"); otherwise the base group is kept.
        val effectParams =
            if (overlay != null && overlay.postFx.hasEffects()) overlay.postFx else base.postFx
        val filterSettings =
            if (overlay != null && overlay.stylize.needsProcessing()) overlay.stylize else base.stylize
        val sfx = if (overlay != null && overlay.screenFx.name != "none") overlay.screenFx else base.screenFx
        val sceneExtras = if (overlay != null && overlay.mirrored) overlay.credits else base.credits
        // The overlay's camera wins when non-null. This is the same condition that made the
        // stickers overlay-only above.
        val animation = overlay?.camera ?: base.camera
        // The two lists are concatenated and deduplicated, keeping first-seen order, so [a, b] +
        // [a, c] gives [a, b, c].
        val requirements =
            if (overlay == null) base.trackingNeeds else (base.trackingNeeds + overlay.trackingNeeds).distinct()
        val mood = if (overlay != null && overlay.mood != MoodParams.DEFAULT) overlay.mood else base.mood
        // The new warnings are appended after the base look's own frames entries.
        // currentLookValues depends on this order when it drops base.frames.size entries to return
        // only the new ones.
        return EffectConfig(
            base.name, lutLabel, tone, reshape, region, base.displayName, lutSource, lutBitmap,
            base.frames + warnings, overlays, particles, maskData, sceneLayers, hasScene, sceneLoop,
            sceneOpacity, sceneItems, textures, effectParams, filterSettings, sfx, sceneExtras, animation,
            requirements, mood,
        )
    }

    fun hasCameraPermission(): Boolean =
        PermissionCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /** Runs a blocking bridge action off the main thread. */
    fun runAsync(result: MethodChannel.Result, action: () -> Any?) {
        // Returns at once without answering result. The queued task is handed the result, and if
        // both pool threads are busy it waits in the executor's queue.
        executor.execute(LookTask(action, this, result))
    }

    /**
     * Starts the one-time initialisation (main-thread part and background part) and
     * returns its future. Idempotent.
     */
    fun warmUp(): Future<*> {
        // Returning the stored future first means only the first call posts ControllerTask and
        // submits LazyInitTask; later calls from preload or start share that same work.
        pendingFuture?.let { return it }
        // The returned future tracks only the LazyInitTask submitted below; this posted
        // main-thread part is not covered by it.
        mainHandler.post(ControllerTask(this, 0))
        val f = executor.submit(LazyInitTask(this, 0))
        pendingFuture = f
        return f
    }

    /** Re-composes the current look and returns only the warnings the session adds. */
    fun currentLookValues(state: CameraState): List<String> {
        // With no base look yet, a single hint string is returned as the warning list and nothing
        // is sent to the renderer.
        val base = state.baseLook
            ?: return listOf("no look applied yet \u2014 call setBuiltinLook / applyLook first")
        val composed = composeLook(state, base)
        // The composed look reaches the renderer only through this set.
        state.renderer.pendingResult.set(composed)
        // If base.frames has 2 entries and composition added 1 warning, frames has 3 entries, and
        // drop(2) returns just that warning.
        return composed.frames.drop(base.frames.size)
    }

    fun requestCameraPermission(result: MethodChannel.Result) {
        // When permission is already granted, the reply is true and no dialog opens.
        if (hasCameraPermission()) { result.success(true); return }
        val act = activity
        if (act == null) { result.error("E_NO_ACTIVITY", "no activity", null); return }
        // One dialog at a time: the result already parked keeps its answer.
        if (pendingPermissionResult != null) { result.error("E_IN_PROGRESS", "a permission request is open", null); return }
        // The result stays parked until a matching onRequestPermissionsResult answers it; nothing
        // else in this class clears it.
        pendingPermissionResult = result
        PermissionCompat.requestPermissions(
            act,
            arrayOf(Manifest.permission.CAMERA),
            CAMERA_PERMISSION_REQUEST,
        )
    }

    /**
     * Makes [look] the session's base look and renders it with the session's adjustments.
     */
    fun setLook(state: CameraState, look: EffectConfig) {
        // The uncomposed look is stored, so later adjustment calls recompose from it rather than
        // from an already adjusted look.
        state.baseLook = look
        val cam = state.renderer
        val composed = composeLook(state, look)
        cam.pendingResult.set(composed)
    }

    /**
     * The options are stored first, then the activity and permission are checked. Only after that
     * is warm-up started and StartTask queued with the warm-up future and the result; this method
     * answers only the error cases itself.
     */
    fun startStream(call: MethodCall, result: MethodChannel.Result) {
        if (session != null) {
            result.error("E_ALREADY_STARTED", "stop() first", null)
            return
        }
        // Only the exact string "back" selects the back camera; null or any other value means
        // front. fps defaults to 30 and both resolutions default to 540.
        val lens = if (call.argument<Any>("lens") == "back") LensFacing.BACK else LensFacing.FRONT
        val fps = call.argument<Int>("fps") ?: 30
        val resolution = call.argument<Int>("resolution") ?: 540
        autoResolution = call.argument<Boolean>("autoResolution") ?: false
        lowEndFilter = call.argument<String>("lowEndFilter") ?: "auto"
        val mirrorStream = call.argument<Boolean>("mirrorStream") ?: false
        val streamResolution = call.argument<Int>("streamResolution") ?: 540
        val streaming = call.argument<Boolean>("streaming") ?: true
        faceExposure = call.argument<Boolean>("faceExposure") ?: true
        performanceMode = parsePerformanceMode(call.argument<String>("performanceMode"))
        // perfLog is compared with == true, so null or false leave the shared flags unchanged.
        // Once set, the flags are never reset in this class.
        if (call.argument<Any>("perfLog") == true) {
            GlobalFlags.sharedEnabled = true
            GlobalFlags.sharedReady = true
        }
        val owner = activity as? LifecycleOwner
        if (owner == null) {
            result.error("E_NO_ACTIVITY", "needs a FlutterActivity (LifecycleOwner)", null)
            return
        }
        if (!hasCameraPermission()) {
            result.error("E_CAMERA_PERMISSION", "camera permission not granted", null)
            return
        }
        if (GlobalFlags.sharedEnabled) {
            pendingFuture?.isDone
        }
        // Warm-up starts only once every check has passed, so a rejected start does not begin it
        // unless preload already has.
        val future = warmUp()
        executor.execute(
            StartTask(
                this, future, result, owner, lens, fps, resolution, mirrorStream,
                streamResolution, streaming, 0,
            ),
        )
    }

    /**
     * Tears down the running session: camera, sinks and texture producer.
     */
    fun releaseSession() {
        // The receiver is unregistered even when no session exists, so a stop with nothing running
        // still clears it.
        val r = receiver
        if (r != null) {
            runCatching { appContext.unregisterReceiver(r) }
        }
        receiver = null
        // Everything below works on st, while every later channel call sees no session.
        val st = session ?: return
        session = null
        st.renderer.stats.started = false
        val owner = st.owner
        val m = owner.mainHandler
        // The pending reopen and delayed-start callbacks are removed before the provider is
        // unbound, so neither runs against the released camera.
        m.removeCallbacks(owner.reopenTask)
        m.removeCallbacks(owner.delayedStart)
        owner.cameraBinding = null
        owner.imageAnalysis = null
        runCatching { owner.cameraProvider?.unbindAll() }
        owner.cameraProvider = null
        // After shutdown, the owner's executor accepts no new tasks; work already queued may still
        // run.
        owner.executor.shutdown()
        // The forwarders are detached before the capturer is cleared, so no more frames reach the
        // old sink.
        st.renderer.texturePathForwarder = null
        st.renderer.yuvPathForwarder = null
        // The capturer is read before st.capturer is cleared, so the dispatched task still
        // receives the old sink.
        val t = st.capturer
        st.capturer = null
        st.renderThread.callOnRenderThread(TaskDispatcher(1, st, t))
        // Failures while releasing the texture producer are swallowed. The render thread is
        // released last, after the capturer task has been handed to it.
        runCatching { st.textureProducer.release() }
        st.renderThread.release()
    }

    // MARK: - FlutterPlugin

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // This plugin is added to CallbackRegistry.listeners first, and onDetachedFromEngine
        // removes it last.
        CallbackRegistry.listeners.add(this)
        appContext = binding.applicationContext
        textureRegistry = binding.textureRegistry
        channel = MethodChannel(binding.binaryMessenger, "gravix_effects")
        // From here on, onMethodCall receives every call sent on "gravix_effects".
        channel.setMethodCallHandler(this)
        PackManager.listeners.addIfAbsent(packListener)
    }

    /**
     * The pack listener and call handler are removed before the session is released, so no new
     * call starts work during teardown. After executor.shutdown, this instance's pool rejects new
     * tasks.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        PackManager.listeners.remove(packListener)
        channel.setMethodCallHandler(null)
        releaseSession()
        executor.shutdown()
        CallbackRegistry.listeners.remove(this)
    }

    // MARK: - ActivityAware (camera permission + lifecycle)

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * Only the permission listener and activity are dropped; the session and activityBinding stay,
     * and onReattachedToActivityForConfigChanges registers the listener again.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeRequestPermissionsResultListener(this)
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    /**
     * A full detach also releases the running session, because the session's LifecycleOwner was
     * this activity.
     */
    override fun onDetachedFromActivity() {
        activityBinding?.removeRequestPermissionsResultListener(this)
        activity = null
        activityBinding = null
        releaseSession()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        // Any other request code returns false, so the embedding can offer that result to other
        // listeners.
        if (requestCode != CAMERA_PERMISSION_REQUEST) return false
        val result = pendingPermissionResult
        if (result != null) {
            // An empty grantResults array, as happens when the request is interrupted, is answered
            // as false.
            result.success(
                grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
            )
        }
        // Cleared after answering, so the next requestCameraPermission can open a new dialog.
        pendingPermissionResult = null
        return true
    }

    // MARK: - MethodChannel dispatch

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The try covers every branch below, so casts, !! failures and bad arguments all come back
        // as E_INTERNAL.
        try {
        when (call.method) {
            "hasCameraPermission" -> {
                result.success(hasCameraPermission())
            }
            "requestCameraPermission" -> {
                requestCameraPermission(result)
            }
            "preload" -> {
                // Shares the single warm-up with start; LookTask is handed the future and the
                // result.
                val future = warmUp()
                executor.execute(LookTask(this, future, result, 8))
            }
            "start" -> startStream(call, result)
            "setStreaming" -> {
                val st = session
                if (st == null) { result.error("E_NOT_STARTED", "call start() first", null); return }
                // setEnabled must run before attachStreamSinks, which reads state.enabled to
                // choose the forwarders.
                st.setEnabled(call.argument<Boolean>("on") ?: true)
                attachStreamSinks(st)
                result.success(true)
            }
            "setFaceExposure" -> {
                val st = session
                if (st == null) { result.error("E_NOT_STARTED", "call start() first", null); return }
                // This changes the running session's owner. The plugin's own faceExposure field
                // only records the value passed to start.
                st.owner.faceExposure = call.argument<Boolean>("on") ?: true
                result.success(true)
            }
            "stop" -> {
                // The reply is true even when no session was running.
                releaseSession()
                result.success(true)
            }
            // {group: {param: [min, max]}}
            "paramRanges" -> result.success(
                BeautyParamMapper.buildParams(appContext).mapValues { (_, inner) ->
                    inner.mapValues { (_, r) -> listOf(r[0].toDouble(), r[1].toDouble()) }
                },
            )

            "currentValues" -> {
                val st = session
                if (st == null) { result.error("E_NOT_STARTED", "call start() first", null); return }
                val base = st.baseLook
                // The look is composed but not stored in pendingResult, so reading values never
                // changes rendering. The reply is null when no base look is set.
                result.success(base?.let { BeautyParamMapper.toParamMap(composeLook(st, it)) })
            }
            "switchCamera" -> {
                // The reply is sent by SwitchCameraTask on the main thread.
                val st = session
                if (st == null) { result.error("E_NOT_STARTED", "call start() first", null); return }
                // A null result means there is no lens on the other side. oldEpoch is 0 when there
                // is no capturer, and it is handed to SwitchCameraTask with the start time.
                val switched = st.owner.switchLens()
                if (switched == null) {
                    result.error("E_NO_CAMERA", "this device has no camera on the other side", null)
                    return
                }
                val device = st.capturer
                val oldEpoch = if (device != null) (device as YuvCapturer).epoch else 0
                val startedAt = SystemClock.elapsedRealtime()
                mainHandler.post(SwitchCameraTask(startedAt, st, this, switched, oldEpoch, result))
            }
            "setLut" -> {
                val st = session
                if (st == null) { result.error("E_NOT_STARTED", "call start() first", null); return }
                val name = call.argument<String>("name")
                val bytes = call.argument<ByteArray>("bytes")
                // name and bytes may each be null; both are passed unchanged to ResourceLoader,
                // which runs on the pool.
                runAsync(result, ResourceLoader(name, st, bytes, this, 0))
            }
            "builtinLooks" -> {
                val st = session
                // Without a session, the reply is an empty list rather than an error.
                result.success(if (st != null) st.getRenderer().getBuiltinLookNames() else emptyList<String>())
            }
            "setBuiltinLook" -> {
                val st = session
                if (st == null) { result.error("E_NOT_STARTED", "call start() first", null); return }
                // The !! makes a missing name throw, which the catch below reports as E_INTERNAL.
                val name = call.argument<String>("name")!!
                runAsync(result, ActionTask(this, name, st, 1))
            }
            "applyLook" -> {
                val st = session
                if (st == null) { result.error("E_NOT_STARTED", "call start() first", null); return }
                runAsync(result, LookCallTask(this, call, st, 0))
            }
            "setAdjustments" -> {
                val st = session
                if (st == null) { result.error("E_NOT_STARTED", "call start() first", null); return }
                // Each group merges into the session maps independently. For example, {tone:
                // {smoothness: 0.4, whiten: null}} sets smoothness and removes whiten, leaving the
                // other groups untouched.
                mergeAdjustments(call, "tone", st.toneValues)
                mergeAdjustments(call, "region", st.regionValues)
                mergeAdjustments(call, "reshape", st.reshapeValues)
                val lipTint = call.argument<List<Any>>("lipTintColor")
                if (lipTint != null) {
                    // Only the first three list items are read. A shorter list throws
                    // IndexOutOfBoundsException after the maps above have already been merged.
                    st.lipTint = FloatArray(3) { (lipTint[it] as Number).toFloat() }
                }
                val blush = call.argument<List<Any>>("blushColor")
                if (blush != null) {
                    st.blushColor = FloatArray(3) { (blush[it] as Number).toFloat() }
                }
                // The reply is the list of warnings added by recomposing the look.
                result.success(currentLookValues(st))
            }
            "setOverlay" -> {
                val st = session
                if (st == null) { result.error("E_NOT_STARTED", "call start() first", null); return }
                // A missing source clears the overlay and answers at once; any other value loads
                // the overlay on the pool.
                if (call.argument<Any?>("source") == null) {
                    // No source clears the overlay.
                    st.overlay = null
                    result.success(currentLookValues(st))
                } else {
                    runAsync(result, LookCallTask(this, call, st, 1))
                }
            }
            "clearAdjustments" -> {
                val st = session
                if (st == null) { result.error("E_NOT_STARTED", "call start() first", null); return }
                // Only the session adjustments and the session LUT are reset; the base look and
                // the overlay stay.
                st.toneValues.clear()
                st.regionValues.clear()
                st.reshapeValues.clear()
                st.lipTint = null
                st.blushColor = null
                st.clearLutBitmap()
                st.clearLutName()
                result.success(currentLookValues(st))
            }
            "baseValues" -> {
                // The applied base look, without the session's adjustments.
                val st = session
                if (st == null) { result.error("E_NOT_STARTED", "call start() first", null); return }
                val a = st.baseLook
                // The reply is null when no look has been applied yet.
                result.success(a?.let { BeautyParamMapper.toParamMap(it) })
            }
            "setLicense" -> {
                // The reply is the name of the license status returned for the token.
                result.success(LicenseManager.setLicense(appContext, call.argument<String>("token")).name)
            }
            "licenseStatus" -> {
                result.success(LicenseManager.currentStatus().name)
            }
            "lookInfo" -> {
                runAsync(result, TaskDispatcher(2, this, call))
            }
            "packAvailability" -> {
                // Reads the pack state synchronously; progress and later changes reach Dart
                // through packListener.
                result.success(
                    packStatusMap(PackManager.status(appContext)),
                )
            }
            "setMirrorStream" -> {
                val st = session
                if (st == null) { result.error("E_NOT_STARTED", "call start() first", null); return }
                st.getRenderer().setMirror(call.argument<Boolean>("mirror") ?: false)
                result.success(true)
            }
            "setAutoResolution" -> {
                val st = session
                if (st == null) { result.error("E_NOT_STARTED", "call start() first", null); return }
                st.getRenderer().setAutoResolutionEnabled(call.argument<Boolean>("enabled") ?: false)
                result.success(true)
            }
            "setResolution" -> {
                val st = session
                if (st == null) { result.error("E_NOT_STARTED", "call start() first", null); return }
                // A missing resolution falls back to 540.
                st.getRenderer().setHeight(call.argument<Int>("resolution") ?: 540)
                result.success(true)
            }
            "faceInView" ->
                // -1.0 when no session is running.
                result.success(
                    session?.getRenderer()?.computeFaceInViewPercent(call.argument<Int>("windowSeconds") ?: 5) ?: -1.0,
                )
            "prefetchLooks" -> {
                val urls = call.argument<List<String>>("urls") ?: emptyList()
                // The result is not answered here; it is handed inside PendingCall to
                // LookLoader.prefetch.
                LookLoader.prefetch(appContext, urls, PendingCall(2, this, result))
            }
            "clearLookCache" -> runAsync(result, CacheTask(this, 0))
            "lookCacheSize" -> runAsync(result, CacheTask(this, 1))
            "packConfigure" -> {
                (call.argument<String>("manifestUrl"))?.let { PackManager.configure(appContext, it) }
                // hasArgument is checked so an absent key leaves the setting unchanged, while an
                // explicit null is still passed on.
                if (call.hasArgument("allowDirectNativeDownload"))
                    PackManager.setAllowDirectNativeDownload(call.argument<Boolean>("allowDirectNativeDownload"))
                result.success(true)
            }
            "packDownload" -> {
                // Answers true as soon as the download is requested, not when it finishes.
                PackManager.download(appContext)
                result.success(true)
            }
            "packCancel" -> {
                PackManager.cancel()
                result.success(true)
            }
            "packRemove" -> {
                PackManager.remove(appContext)
                result.success(true)
            }
            "setPerformanceMode" -> {
                val st = session
                if (st == null) { result.error("E_NOT_STARTED", "call start() first", null); return }
                // An unknown or missing mode maps to QUALITY, as it does at start.
                st.getRenderer().performanceMode = parsePerformanceMode(call.argument<String>("mode"))
                result.success(true)
            }
            "setEnabled" -> {
                val st = session
                if (st == null) { result.error("E_NOT_STARTED", "call start() first", null); return }
                // Only an explicit false bypasses the effects; null or true turns them on.
                st.getRenderer().setBypassed(call.argument<Boolean>("enabled") == false)
                result.success(true)
            }
            "setLookBytes" -> {
                val bytes = call.argument<ByteArray>("bytes")!!
                // Unlike setBuiltinLook, the look is loaded here on the calling thread rather than
                // through runAsync.
                applyLookSource(GfxLoader.loadFromBytes(appContext, bytes), result)
            }
            "setLookFile" -> {
                val path = call.argument<String>("path")!!
                applyLookSource(GfxLoader.loadFromFile(appContext, File(path)), result)
            }
            "sdkInfo" -> {
                result.success(mapOf("version" to "1.4.0", "build" to "1.0.0 (2026-09-28)"))
            }
            "stats" -> {
                val st = session
                // Without a session the reply is null rather than an error.
                if (st == null) { result.success(null); return }
                val device = st.capturer
                val fences: Map<String, Any?> =
                    if (device == null) emptyMap() else (device as YuvCapturer).getFenceTimeouts()
                val frames = st.capturer.let { if (it == null) 0 else (it as YuvCapturer).getCapturedFrames() }
                val sink = st.capturer.let { if (it == null) null else (it as YuvCapturer).getName() }
                val cam = st.getRenderer()
                val fs = cam.faceTracker
                val trials = fs.getFrameCount()
                // Keys in the map below override any fence timeout entries with the same name.
                // faceHitPct is face frames over tracked frames, so 240 out of 300 gives 80.0, and
                // zero tracked frames gives 0.0 instead of dividing by zero.
                result.success(
                    fences + mapOf(
                        "framesSent" to frames,
                        "sink" to sink,
                        "cpuFramesDelivered" to cam.getCpuFramesDelivered(),
                        "cpuFramesDropped" to cam.getCpuFramesDropped(),
                        "cpuCopyMeanMs" to cam.getAverageFrameMs(),
                        "saverActive" to cam.isSaverActive(),
                        "lowEndFilter" to cam.lowEndFilter,
                        "lowEndReason" to st.owner.backend,
                        "performanceMode" to cam.performanceMode.name.lowercase(Locale.ROOT),
                        "lens" to (if (st.owner.lensFacing == LensFacing.FRONT) "front" else "back"),
                        "faceExposure" to st.owner.faceExposure,
                        "trackerState" to fs.getPipelineLabel(),
                        "trackerError" to fs.lastError,
                        "faceHitPct" to (if (trials == 0L) 0.0 else fs.getFaceFrameCount() * 100.0 / trials),
                    ),
                )
            }
            else -> result.notImplemented()
        }
        } catch (e: Throwable) {
            // A throw inside a handler is reported to the caller instead of reaching the engine.
            result.error("E_INTERNAL", "${e.javaClass.simpleName}: ${e.message}", null)
        }
    }
}
