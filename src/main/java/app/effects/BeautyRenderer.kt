/*
 * Runs one camera session's effects pipeline: the camera feeds an external OES texture that
 * renderFrame latches on the render thread, copies into a 2D texture and passes through the
 * applied look. The look passes run in a fixed order: beauty (with the zone mask), stylize,
 * post-fx, 3D models, then emitter and sticker stepping. The result goes to the stream forwarders
 * through OutputBlitter and to the on-screen EGL window surface. Face tracking runs on its own
 * single-thread executor: analyze scales each analysis bitmap and submits it, and the render
 * thread later samples the tracker's landmarks at each frame's timestamp. Most fields are volatile
 * flags and tunables that other threads set and the render thread reads once per frame.
 * initOnRenderThread must run before any frame, and releaseOnRenderThread ends the session on the
 * same GL thread.
 */
package app.effects

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.SystemClock
import android.view.Surface
import app.camera2.FrameForwarder
import app.capture.CaptureController
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Per-session owner of the effects pipeline: takes camera preview frames (OES texture) on the
 * render thread, renders them with the current look into the output surface and hands them to the
 * stream forwarders; takes analysis bitmaps for face tracking. Camera, tier and stats state that
 * the controller, the plugin and the tracker share lives here.
 */
class BeautyRenderer(@JvmField val context: Context) {
    /**
     * Shared with faceTracker; renderFrame adds to its error and sample-mode counters, and the
     * tier check reads its headroom.
     */
    @JvmField val stats = PerfStats()
    /**
     * analyze writes this engine's input geometry and pending frame, and trackedFace reads its
     * landmarks back at each frame's timestamp.
     */
    val faceTracker = FaceTrackerEngine(context, stats, CaptureController())

    // --- input geometry and output ---
    @Volatile var width = 0
    // Its JVM setter is renamed: setHeight is the processing-resolution tier.
    @Volatile @set:JvmName("setInputHeight") var height = 0
    /**
     * Raised by setHeight whenever the processing tier changes.
     */
    @JvmField @Volatile var geometryChanged = false
    @JvmField @Volatile internal var inputGeometry: InputGeometry? = null
    @Volatile var outputWidth = 0
    @Volatile var outputHeight = 0

    // --- camera frames (FrameAvailableRelay / render loop) ---
    @JvmField @Volatile var frameStamp = 0L
    /**
     * renderFrame always clears this in its finally block, whether it returns early, finishes or
     * throws.
     */
    @JvmField val active = AtomicBoolean()
    @JvmField val frameSkipped = AtomicBoolean()
    @JvmField @Volatile var frameSource: GlInitTask? = null
    /**
     * Created by initOnRenderThread; renderFrame does nothing while it is null.
     */
    var inputTexture: SurfaceTexture? = null
    var inputTextureId = 0
    val texMatrix = FloatArray(16)
    @Volatile var framesRendered = 0L

    // --- look ---
    /** The composed look to show from the next frame on; taken by the render thread. */
    val pendingResult = AtomicReference<EffectConfig?>()
    /**
     * The look the passes use; renderFrame replaces it only when pendingResult holds a newer one.
     */
    @Volatile var appliedPreset: EffectConfig? = null
    /** Watermark layer (PresetJob kind 1), built on the first frame. */
    var watermark: Any? = null

    // --- stream ---
    @Volatile var texturePathForwarder: FrameForwarder? = null
    @Volatile var yuvPathForwarder: FrameForwarder? = null
    @Volatile var mirrorStream = false
    /**
     * The stream short side is the smaller of this and processingResolution.
     */
    @Volatile var streamResolution = 540
    var blitter: OutputBlitter? = null

    // --- look passes (render thread): the camera frame copied into a 2D texture, then stylize and post-fx ---
    val stylizer = StylizeRenderer()
    val postFx = PostProcessor()
    /** The look's LUT, tone, region and reshape values on the camera copy, before stylize. */
    val beauty = BeautyPass()
    /** Face-zone mask the colorPop mode keeps the face by; its tables and the overlay mesh's box (crop UV). */
    val zoneMask = ZoneRenderer()
    /**
     * Filled by faceTracker.buildZone each frame and handed to the zone mask render.
     */
    private val zoneTables = BalanceTables()
    /**
     * The face box [l, t, r, b] that buildOverlay and buildZone share within one updateZoneMask
     * call.
     */
    private val zoneRect = FloatArray(4)
    /**
     * The look the passes were last set up for, compared by identity; null forces a full setup on
     * the next frame.
     */
    private var passLook: EffectConfig? = null
    /** Camera copy: texture, framebuffer, width, height. */
    private val cameraCopy = IntArray(4)
    /**
     * Camera timestamp (ns) of the last frame that finished the look passes; 0 until the first
     * one.
     */
    private var lastPassPts = 0L
    /** Full-screen quad (xy, uv) the output stage draws with. */
    private var quadBuffer = 0
    /** The look's 3D models, posed on the tracked head; [modelSource] = texture, framebuffer it copies from. */
    val modelOverlay = ExposureMeter()
    /**
     * Built once through PresetJob kind 2, the first time a look has model nodes, and then kept.
     */
    private var headPose: CameraBuffer? = null
    private val modelSource = IntArray(2)
    /**
     * 1434 floats hold 478 landmarks of x, y, z in tracker pixels; facePx holds the same points
     * scaled to frame pixels.
     */
    private val trackedPx = FloatArray(1434)
    private val facePx = FloatArray(1434)
    /** This frame's face events (AssetNames.eventNames order), the ones that just rose, and the landmarks in output space. */
    val faceEvents = BooleanArray(AssetNames.eventNames.size)
    private val eventRises = BooleanArray(AssetNames.eventNames.size)
    /**
     * 956 floats hold the 478 landmarks as u, v pairs, filled only for emitter frames that have a
     * face.
     */
    private val faceUv = FloatArray(956)
    /** The mood events' state: the face's normalised expression signals and the hysteresis pick (FaceEvents.mood). */
    private val moodSignals = SignalSmoother()
    private val moodChoice = MoodTracker()

    // --- output overlays drawn by OutputBlitter: layer sprites and the face game, stickers, watermark ---
    @Volatile var stickersEnabled = false
    val stickerOverlay = SpriteOverlay(16)
    @Volatile var emittersEnabled = false
    val emitterBatch = TextureBatch()
    @Volatile var emitterOpacity = 1f
    val gameInput = FrameInput()
    @Volatile var watermarkShown = false
    val watermarkOverlay = SpriteOverlay(1)
    /** How OutputBlitter reaches this renderer; its fill writes the trail or eye-smooth column of [sharedState]. */
    val overlaySink = BufferFiller(this, 0)
    /**
     * Indices 0 and 1 below name the columns of sharedState; each has its own offset, scale and
     * bias.
     */
    val columnWriter = ColumnWriter
    val sharedState = ArrayList<DoubleArray>()
    val trailSource = 0
    val eyeSmoothSource = 1
    @Volatile var trailOffset = 0.0
    @Volatile var trailScale = 1.0
    @Volatile var trailBias = 0.0
    @Volatile var eyeSmoothOffset = 0.0
    @Volatile var eyeSmoothScale = 1.0
    @Volatile var eyeSmoothBias = 0.0

    // --- tiers and modes ---
    /** Low-end filter fade. */
    val lowEndFade = Ramp()
    /** Low-end filter on. */
    @Volatile var lowEndFilter = false
    /**
     * Also caps the stream height, because the stream uses the smaller of this and
     * streamResolution.
     */
    @Volatile var processingResolution = 540
    /** Auto-resolution: PresetJob(0) tier checks run only while set. */
    @Volatile var autoResolution = false
    @Volatile var performanceMode = AnalysisMode.QUALITY
    /** Effects bypassed: camera frames are shown as they come. */
    @Volatile var bypass = false
    var cooldownTicks = 0
    var loadedTier = 1
    var animator: ParticleAnimator? = null
    /**
     * Set to true once a tier check sees positive GPU headroom; nothing in this class clears it.
     */
    var stableTiming = false
    var upshiftStreak = 0
    /**
     * Elapsed-realtime ms of the last tier check, which keeps PresetJob(0) to about one run per
     * second.
     */
    private var lastTierCheckMs = 0L
    var downshiftStreak = 0

    // --- camera state ---
    /** Output held on the last frame while the lens switches. */
    @JvmField @Volatile var outputFrozen = false
    /** Face-driven exposure on. */
    @Volatile var faceExposure = true
    @Volatile var autoExposure = 0f
    @Volatile var lightSensitivity = 0
    @Volatile var exposureTimeNanos = 0L
    @Volatile var lastFpsNanos = 0L
    @Volatile var deadlineNanos = 0L
    @Volatile var lowLightEnabled = true
    @Volatile var lowLightActive = false
    @Volatile var lowLightSince = 0L

    // --- timing sums read by StatsUpdater ---
    var durationNanos = 0L
    var flashMode = 0
    var lastUpdateNanos = 0L
    var frameIndex = 0
    var lastRequestTimestamp = 0L
    var lastStatus = 0
    /** Stage timers by StatsUpdater kind: 1 particles, 2 post-fx, 4 stickers, 5 stylize, 6 beauty (warp and skin), 7 output composite, 8 zone mask. */
    private val stageTimers = Array(9) { StatsUpdater(this, it) }

    // --- debug tuning (SettingsReceiver) ---
    @Volatile var compositeProgram = 0
    @Volatile var compositeShowRect = false
    @Volatile var syncedInOrder = false
    @Volatile var filterOff = false
    @Volatile var registrationCapture: Pair<java.io.File, Int>? = null
    @Volatile var syncedDelayAuto = true
    @Volatile var syncedDelayMs = 250L
    @Volatile var adaptiveSkin = false
    @Volatile var smoothness = Float.NaN
    @Volatile var foreheadEnabled = true
    val tracker = TrackerTuning()

    /** Tracker knobs: inference rate cap (0 = every frame); the shape gate and prediction clamp are the engine's poseGate, mpClampEnabled. */
    class TrackerTuning {
        @Volatile var inferHz = 0f
    }

    // --- face tracking ---
    @Volatile private var lastSubmitMs = -1L
    /** Inference runs here, one frame at a time; newer frames wait in the engine's pending slot. */
    private val inference = Executors.newSingleThreadExecutor { Thread(it, "gravix-inference").apply { isDaemon = true } }
    /**
     * True while a tracking task is queued or running; analyze parks frames instead of queueing a
     * second task.
     */
    private val inferenceBusy = AtomicBoolean()
    @Volatile var backend: InferenceBackend? = FaceLandmarkBackend()

    /**
     * The window surface created by setOutputSurface; null when no screen is attached.
     */
    private var outputSurface: EGLSurface? = null
    /**
     * Both programs are linked lazily on first use and deleted in releaseOnRenderThread.
     */
    private var cameraProgram = 0
    private var screenProgram = 0

    /** Built-in look names, in the order of presets/index.json. */
    fun getBuiltinLookNames(): List<String> = runCatching {
        val o = JSONObject(context.assets.open("presets/index.json").bufferedReader().use { it.readText() })
        o.getJSONArray("order").toStringList()
    }.getOrDefault(emptyList())

    fun setMirror(mirror: Boolean) {
        mirrorStream = mirror
    }

    fun setAutoResolutionEnabled(on: Boolean) {
        autoResolution = on
    }

    /** Processing (and stream) short side: 480, 540 or 720. */
    fun setHeight(resolution: Int) {
        // The new tier is only recorded here; the render side picks up the change through
        // geometryChanged.
        processingResolution = resolution
        geometryChanged = true
    }

    fun setBypassed(bypass: Boolean) {
        this.bypass = bypass
    }

    /**
     * SAVER always counts as saving and QUALITY never does; AUTO counts only while the low-end
     * filter or low light is active.
     */
    fun isSaverActive(): Boolean =
        performanceMode == AnalysisMode.SAVER || (performanceMode == AnalysisMode.AUTO && (lowEndFilter || lowLightActive))

    // --- stats ---
    fun getCpuFramesDelivered(): Long = blitter?.cpuPath?.deliveredCount ?: 0L

    /**
     * Both counters read 0 until initOnRenderThread has made the blitter and after release has
     * dropped it.
     */
    fun getCpuFramesDropped(): Long = blitter?.cpuPath?.droppedFrames ?: 0L

    fun getAverageFrameMs(): Double {
        val p = blitter?.cpuPath ?: return 0.0
        // Mean CPU copy time: for example, 90,000,000 ns over 30 copies gives 3.0 ms, and no
        // copies gives 0.0.
        return if (p.copyCount == 0L) 0.0 else p.copyNanos / 1_000_000.0 / p.copyCount
    }

    /** Share (%) of analysed frames with a face over the last [windowSeconds] seconds. */
    fun computeFaceInViewPercent(windowSeconds: Int): Double {
        val e = faceTracker
        // Seconds of elapsed realtime, the same clock the engine's per-second slots are stamped
        // with.
        val now = SystemClock.elapsedRealtime() / 1000
        var frames = 0
        var faces = 0
        // The lock keeps the tracker from rewriting a slot while its three arrays are summed.
        synchronized(e.statsLock) {
            // The engine keeps 60 one-second slots; a slot counts when it was stamped (stamp >= 0)
            // within the window. With now = 100 and windowSeconds = 5, slots stamped 96 to 100
            // count.
            for (i in 0 until 60) {
                val s = e.secondStamps[i]
                if (s >= 0 && now - s < windowSeconds) {
                    frames += e.framesPerSecond[i]
                    faces += e.facesPerSecond[i]
                }
            }
        }
        // For example, 150 faces over 200 frames gives 75.0; an empty window gives 0.0 rather than
        // dividing by zero.
        return if (frames == 0) 0.0 else faces * 100.0 / frames
    }

    /**
     * Brings up the landmark detector. Its model ships in the effects pack, so without the pack
     * the engine reports "not_installed" through its status sink and tracking stays off.
     */
    fun startTracking() {
        // A failure is routed to the engine's stage-failure handler rather than thrown to the
        // caller.
        try {
            faceTracker.startTasks()
        } catch (e: Throwable) {
            faceTracker.onStageFailure(PipelineStage.TASKS, e)
        }
    }

    // --- render thread ---

    /** Creates the camera input texture; runs on the render thread. */
    fun initOnRenderThread(): SurfaceTexture {
        val tex = IntArray(1)
        GLES20.glGenTextures(1, tex, 0)
        inputTextureId = tex[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, inputTextureId)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        // The SurfaceTexture wraps the OES texture just created; the camera writes into it, and
        // renderFrame latches each frame with updateTexImage.
        val st = SurfaceTexture(inputTextureId)
        st.setOnFrameAvailableListener(FrameAvailableRelay(this))
        inputTexture = st
        // The output stage and the frame source are built here, so they exist only after this
        // call, on the GL thread.
        blitter = OutputBlitter(StatsUpdater(this, 0))
        frameSource = GlInitTask(this)
        // Must run with the context current, because it links programs and allocates GL buffers.
        loadPassShaders()
        return st
    }

    /** Attaches (or, with null, detaches) the on-screen output; runs on the render thread. */
    fun setOutputSurface(surface: Surface?, width: Int, height: Int): Boolean {
        val display = EGL14.eglGetCurrentDisplay()
        // The old surface is destroyed first, so a failed attach leaves no window surface at all.
        outputSurface?.let { if (display != null) EGL14.eglDestroySurface(display, it) }
        outputSurface = null
        outputWidth = width
        outputHeight = height
        // A detach (null surface) reports success; an attach without a usable display reports
        // failure. The new size is stored in both cases.
        if (surface == null || display == null || display == EGL14.EGL_NO_DISPLAY) return surface == null
        val configs = arrayOfNulls<EGLConfig>(1)
        // Asks for one 8-bit RGBA config that can render to a window; the first match backs the
        // surface.
        EGL14.eglChooseConfig(
            display,
            intArrayOf(
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT, EGL14.EGL_NONE,
            ),
            0, configs, 0, 1, IntArray(1), 0,
        )
        outputSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, intArrayOf(EGL14.EGL_NONE), 0)
        // False when EGL produced no surface; drawToOutput then skips the screen and only the
        // stream gets frames.
        return outputSurface != null && outputSurface != EGL14.EGL_NO_SURFACE
    }

    /** One camera frame through the look into the stream sinks and the output; render thread. */
    fun renderFrame() {
        val st = inputTexture ?: return
        try {
            // Latching the frame first keeps the camera queue moving even on frames that return
            // early below.
            st.updateTexImage()
            st.getTransformMatrix(texMatrix)
            // getAndSet consumes the pending look once, so each new look is applied exactly once
            // and later frames keep appliedPreset.
            pendingResult.getAndSet(null)?.let { appliedPreset = it }
            // No licence is valid in this build (LicenseManager), so the watermark layer is always built.
            if (watermark == null) watermark = runCatching { PresetJob(this, 1).invoke() as AnimationLayer }.getOrNull()?.also { w ->
                // It is drawn as one screen sticker over the stream output.
                val spec = StickerSpec("watermark", w.name ?: "screen", w.indices ?: IntArray(3), doubleArrayOf(w.x.toDouble(), w.y.toDouble()),
                    w.width.toDouble(), w.angle.toDouble(), w.weight.toDouble(), InteractionEvent(w.triggerEvent, w.triggerAction, w.triggerInitial, 0.0),
                    null, w.blend, w.clip)
                // The layer's keyframes are uploaded as the only sticker; a null entry in them is
                // filtered out.
                watermarkOverlay.upload(listOf(spec to listOf(w.keyframes!!.filterNotNull())))
                watermarkShown = true
            }
            // Placed on every frame with the ALWAYS event states, so its "always" trigger holds
            // and the layer stays shown.
            if (watermarkShown) watermarkOverlay.place(0.0, 0.0, null, width, height, ALWAYS, ALWAYS)
            // Auto-resolution: the tier is judged about once a second.
            val now = SystemClock.elapsedRealtime()
            // The check runs only while autoResolution is set and at least 1000 ms have passed
            // since the last one.
            if (autoResolution && now - lastTierCheckMs >= 1000L) {
                lastTierCheckMs = now
                // Timing counts as settled once a report has measured the GPU stages.
                if (stats.headroom > 0.0) stableTiming = true
                // Any failure inside the tier job is swallowed, so the frame still renders.
                runCatching { PresetJob(this, 0).invoke() }
            }
            // While the lens switches the last output frame stays up.
            if (outputFrozen || width == 0 || height == 0) return
            // A zero SurfaceTexture timestamp falls back to frameStamp.
            val pts = if (st.timestamp != 0L) st.timestamp else frameStamp
            // The stream keeps the camera's aspect at the processing (or stream) short side.
            val short = minOf(streamResolution, processingResolution)
            val outH = short
            // The long side keeps the camera aspect, and "and 1.inv()" clears the lowest bit so it
            // is even. At 1280x720 with a 480 tier: 480 * 1280 / 720 = 853, rounded down to 852.
            val outW = (short * maxOf(width, height) / minOf(width, height)) and 1.inv()
            // The look's output goes to the stream and to the screen.
            val lookTexture = runLookPasses(pts)
            // A failing output stage (e.g. a shader that will not build) drops this frame's stream copy
            // but not the on-screen frame.
            val t0 = System.nanoTime()
            try {
                blitter?.renderFrame(
                    lookTexture, width, height, outW, outH, mirrorStream, pts,
                    texturePathForwarder, quadBuffer, yuvPathForwarder, overlaySink, 0,
                )
            } catch (e: Exception) {
                // The error is counted and swallowed; drawToOutput below still runs.
                stats.errorCount.incrementAndGet()
            }
            drawToOutput(lookTexture)
            // Stage 7 covers the stream composite and the screen draw together.
            stageTimers[7](System.nanoTime() - t0)
            framesRendered++
        } finally {
            active.set(false)
        }
    }

    /** Gives the look passes and the output overlays their bundled shaders, and the sticker batch its buffers. */
    private fun loadPassShaders() {
        val read = { name: String -> FaceMeshUtils.readAssetText(context, "shaders/$name") }
        // The same quad buffer is passed to the blitter, the beauty pass and the zone mask.
        quadBuffer = Errors.createQuadBuffer()
        val vertex = read("vertex.glsl")
        stylizer.vertexShader = vertex
        stylizer.mainFragmentSource = read("stylize_frag.glsl")
        stylizer.pass1Source = read("stylize_blur_frag.glsl")
        stylizer.pass2Source = read("stylize_paint_frag.glsl")
        stylizer.edgeSource = read("stylize_edge_frag.glsl")
        postFx.vertexSource = vertex
        postFx.fragmentSource = read("post_frag.glsl")
        postFx.thresholdSource = read("post_threshold_frag.glsl")
        postFx.blurSource = read("post_blur_frag.glsl")
        // The zone mask and beauty passes read their own shader files through the same reader.
        zoneMask.setup(read)
        beauty.setup(read)
        stickerOverlay.vertexSource = read("sprite_vert.glsl")
        stickerOverlay.fragmentSource = read("sprite_frag.glsl")
        modelOverlay.shaderSources = Triple(read("model3d_lit_vert.glsl"), read("model3d_skin_vert.glsl"), read("model3d_toon_frag.glsl"))
        modelOverlay.fbShaderSource = read("model3d_fb_vert.glsl")
        modelOverlay.depthShaderSources = read("model3d_depth_vert.glsl") to read("model3d_depth_frag.glsl")
        // The canonical face the head pose is fitted to: the depth prepass's head occluder.
        modelOverlay.facePoints = JSONObject(FaceMeshUtils.readAssetText(context, "face_mesh_canonical_3d.json")).getJSONArray("xyz").let { a -> FloatArray(a.length()) { a.getDouble(it).toFloat() } }
        val batch = emitterBatch
        batch.program = Errors.linkProgram(read("sticker_vert.glsl"), read("sticker_frag.glsl"))
        batch.positionAttrib = GLES20.glGetAttribLocation(batch.program, "aPosition")
        batch.texCoordAttrib = GLES20.glGetAttribLocation(batch.program, "aTexCoord")
        batch.colorAttrib = GLES20.glGetAttribLocation(batch.program, "aColor")
        batch.extraAttrib = GLES20.glGetAttribLocation(batch.program, "aExtra")
        batch.sampler = GLES20.glGetUniformLocation(batch.program, "uTex")
        batch.blendAmountUniform = GLES20.glGetUniformLocation(batch.program, "uBlendAmount")
        val ids = IntArray(2)
        GLES20.glGenBuffers(2, ids, 0)
        batch.vertexBuffer = ids[0]
        batch.indexBuffer = ids[1]
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, batch.vertexBuffer)
        // Only storage is allocated here (null data); the vertex size in bytes is the float count
        // times 4, and the batch fills it per frame.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, batch.vertices.size * 4, null, GLES20.GL_DYNAMIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        // Quad corners come in strip order (top-left, top-right, bottom-left, bottom-right): two triangles each.
        val order = intArrayOf(0, 1, 2, 2, 1, 3)
        // Every 40 floats of the vertex array make one quad, which gets six indices. Quad q maps
        // to 4q+0, 4q+1, 4q+2, 4q+2, 4q+1, 4q+3, so quad 1 gives 4, 5, 6, 6, 5, 7.
        val indices = ShortArray(batch.vertices.size / 40 * 6) { (it / 6 * 4 + order[it % 6]).toShort() }
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, batch.indexBuffer)
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.size * 2, java.nio.ShortBuffer.wrap(indices), GLES20.GL_STATIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    /**
     * Copies the camera frame into a 2D texture and runs the passes the applied look enables:
     * stylize, then post-fx; its stickers step here and are drawn by the output stage. Returns the
     * texture the output takes.
     */
    private fun runLookPasses(pts: Long): Int {
        // Layout of cameraCopy is texture, framebuffer, width, height. The copy is rebuilt on the
        // first frame and whenever the camera size changes.
        if (cameraCopy[0] == 0 || cameraCopy[2] != width || cameraCopy[3] != height) {
            if (cameraCopy[0] != 0) {
                // The framebuffer id sits at index 1 and the texture id at index 0, hence the
                // offsets.
                GLES20.glDeleteFramebuffers(1, cameraCopy, 1)
                GLES20.glDeleteTextures(1, cameraCopy, 0)
            }
            cameraCopy[0] = Errors.createTexture(width, height)
            cameraCopy[1] = Errors.createFramebuffer(cameraCopy[0])
            cameraCopy[2] = width
            cameraCopy[3] = height
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, cameraCopy[1])
        GLES20.glViewport(0, 0, width, height)
        if (cameraProgram == 0) cameraProgram = Errors.linkProgram(CAMERA_VS, CAMERA_FS)
        // The SurfaceTexture matrix maps the unit square onto the camera image, so the copy comes
        // out as a plain 2D texture.
        drawQuad(cameraProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, inputTextureId, texMatrix)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        var texture = cameraCopy[0]
        // Bypassed: the camera copy goes out as it is; the look is set up again when effects return.
        if (bypass) {
            // Clearing passLook makes the next non-bypassed frame count as changed and set the
            // whole look up again.
            passLook = null
            stickersEnabled = false
            emittersEnabled = false
            return texture
        }
        // Until a look arrives, the camera copy is the output.
        val look = appliedPreset ?: return texture
        // An identity test: only a new look object triggers the setup below, even when its
        // contents match the old one.
        val changed = look !== passLook
        if (changed) {
            passLook = look
            stylizer.configure(look.stylize, width, height)
            PostProcessor.prepare(postFx, look.postFx, width, height)
            beauty.setLut(look.lutBitmap)
            emitterBatch.uploadLayers(look.emitters, true)
            emittersEnabled = look.emitters.isNotEmpty()
            // The look's models with the GLB bytes the reader kept for them.
            val glbs = look.credits.associate { (it as Map.Entry<*, *>).key to ((it.value as Pair<*, *>).second as ByteArray) }
            // Models whose file has no bytes in the look are left out by mapNotNull.
            ModelLoader.load(modelOverlay, look.models3d.filterIsInstance<ModelAnchor>().mapNotNull { a -> glbs[a.file]?.let { a to it } })
            if (modelOverlay.hasNodes && headPose == null) headPose = (PresetJob(this, 2).invoke() as Array<*>)[0] as CameraBuffer
            // Each frame sets every model's flag from its trigger; only a toggle keeps its state (starting hidden).
            modelOverlay.enabledFlags = BooleanArray(look.models3d.size)
            modelOverlay.visibilityMask = BooleanArray(look.models3d.size)
            // The look's stickers; a game draws the ones it claims itself, sized by their widths (in face sizes).
            stickerOverlay.upload(look.stickers.map { @Suppress("UNCHECKED_CAST") (it as Pair<StickerSpec, List<StickerCell>>) })
            // The game gets each sticker's width; a look without camera data has no game.
            stickerOverlay.game = look.camera?.let { FaceGameSim(it, DoubleArray(stickerOverlay.stickers.size) { i -> stickerOverlay.stickers[i].width }, IntArray(stickerOverlay.stickers.size)) }
            stickerOverlay.gameOwned.fill(false)
            // Sprite, item and score indices the game claims are flagged; any index outside the
            // sticker list is ignored.
            look.camera?.let { t -> (t.sprites.values + t.items.toList() + t.score).filter { it in stickerOverlay.gameOwned.indices }.forEach { stickerOverlay.gameOwned[it] = true } }
            stickersEnabled = stickerOverlay.stickers.isNotEmpty()
            // With the old states cleared, every event already on in the first frame of the new
            // look counts as a rising edge.
            faceEvents.fill(false)
            moodChoice.holdMs = look.mood.holdMs.toDouble()
            // The margin is stored as a fraction, so a look value of 15 becomes 0.15.
            moodChoice.switchMarginPct = look.mood.switchMarginPct / 100.0
        }
        val tracked = trackedFace(pts)
        for (i in faceEvents.indices) eventRises[i] = !faceEvents[i]
        FaceEvents.detect(if (tracked) facePx else null, faceEvents)
        // The mood step takes the frame gap in ms, clamped to 0..100; for example, 33,333,333 ns
        // gives 33.3 ms, and the first frame gives 0.
        FaceEvents.mood(if (tracked) facePx else null, moodSignals, moodChoice, if (lastPassPts == 0L) 0.0 else ((pts - lastPassPts) / 1e6).coerceIn(0.0, 100.0), faceEvents)
        for (i in faceEvents.indices) eventRises[i] = eventRises[i] && faceEvents[i]
        // Models: a playClip trigger starts its clip on the event's rising edge; show/hide/toggle set the model's group.
        for ((i, m) in look.models3d.withIndex()) {
            // An event name that is not in the list maps to index 0, the "always" event.
            val e = AssetNames.eventNames.indexOf((m as ModelAnchor).event).coerceAtLeast(0)
            // A playClip model is flagged only on the single frame its event rises.
            modelOverlay.visibilityMask!![i] = m.action == "playClip" && eventRises[e]
            // Each model's shown state comes from its action, the event's level and edge, and its
            // own state from the last frame.
            modelOverlay.enabledFlags!![i] = FaceEvents.shown(m.action, faceEvents[e], eventRises[e], modelOverlay.enabledFlags!![i])
        }
        // Animation step in seconds, clamped to 0..0.1: a 50 ms gap gives 0.05 and a 250 ms stall
        // gives 0.1. It is zero on a look change and on the first frame.
        val dt = if (changed || lastPassPts == 0L) 0.0 else ((pts - lastPassPts) / 1e9).coerceIn(0.0, 0.1)
        if (stickersEnabled) timed(4) {
            stickerOverlay.place(pts / 1e9, dt, if (tracked) facePx else null, width, height, faceEvents, eventRises)
            stickerOverlay.game?.let { game ->
                val a = gameInput
                a.width = width.toDouble()
                a.height = height.toDouble()
                // Face size is the distance between landmarks 33 and 263 (x at index 3i, y at 3i +
                // 1); without a face it is 0.
                a.faceSize = if (tracked) Math.hypot((facePx[99] - facePx[789]).toDouble(), (facePx[100] - facePx[790]).toDouble()) else 0.0
                // The chin (152) and the prop anchor (mouth: between the inner lips 13 and 14; nose tip 1; forehead 151).
                a.chinX = facePx[456].toDouble()
                a.chinY = facePx[457].toDouble()
                // Anything other than nose or forehead anchors the prop at the mouth, the midpoint
                // of landmarks 13 and 14.
                val k = when (game.template.balancePropAnchor) { "nose" -> 1; "forehead" -> 151; else -> -1 }
                a.anchorX = if (k < 0) (facePx[39] + facePx[42]) / 2.0 else facePx[k * 3].toDouble()
                a.anchorY = if (k < 0) (facePx[40] + facePx[43]) / 2.0 else facePx[k * 3 + 1].toDouble()
                // Head roll is the angle of the 33-to-263 line in degrees, so a level face gives
                // 0.
                game.update(pts / 1e9, a, Math.toDegrees(Math.atan2((facePx[790] - facePx[100]).toDouble(), (facePx[789] - facePx[99]).toDouble())), faceEvents)
            }
        }
        val timeMs = pts / 1_000_000.0
        // Without a face the beauty pass gets null landmarks.
        beauty.prepare(look, if (tracked) facePx else null, faceTracker, width, height)
        // The face mask weights the beauty pass's skin keys too.
        if (look.stylize.mode == "colorPop" || tracked) timed(8) { updateZoneMask(texture, tracked) }
        // Each pass takes the previous pass's texture and returns the one the next pass reads.
        texture = timed(6) { beauty.render(texture, width, height, quadBuffer, zoneMask, faceTracker) }
        if (stylizer.isValid()) texture = timed(5) { stylizer.render(texture, width, height, timeMs, changed) }
        if (look.postFx.hasEffects()) texture = timed(2) { postFx.render(texture, width, height, timeMs, false) }
        val pose = headPose
        if (modelOverlay.drawItemCount > 0 && pose != null && tracked) {
            // A framebuffer is made for whichever texture the last pass produced, and rebuilt when
            // that texture id changes.
            if (modelSource[0] != texture) {
                if (modelSource[1] != 0) GLES20.glDeleteFramebuffers(1, modelSource, 1)
                modelSource[0] = texture
                modelSource[1] = Errors.createFramebuffer(texture)
            }
            modelOverlay.time = pts / 1e9
            texture = modelOverlay.render(modelSource[1], width, height, pose, facePx, false)
        }
        // Emitters step with the frame time (at most 0.1 s a frame) on their trigger events; without a
        // face only screen-anchored ones spawn.
        emitterBatch.drawPlan?.let { plan -> timed(1) {
            // Landmarks become 0..1 texture coordinates with y flipped. On a 1920x1080 frame, a
            // point at (960, 270) gives (0.5, 0.75).
            val points = if (!tracked) null else faceUv.also {
                for (i in 0 until 478) {
                    it[i * 2] = facePx[i * 3] / width
                    it[i * 2 + 1] = 1 - facePx[i * 3 + 1] / height
                }
            }
            // Each emitter region is switched on by its layer's trigger event; unknown event names
            // fall back to the "always" event.
            val on = BooleanArray(plan.regionCount) { faceEvents[AssetNames.eventNames.indexOf(emitterBatch.layers[it].triggerEvent).coerceAtLeast(0)] }
            // The plan steps by the clamped dt, with the frame aspect (width / height), and
            // returns how many items to draw.
            emitterBatch.count = plan.step(dt, points, on, width.toDouble() / height, emitterBatch.transforms)
        } }
        // Bypassed frames and frames without a look return earlier and leave this unchanged, so
        // the next mood step sees a large gap, clamped to 100 ms.
        lastPassPts = pts
        return texture
    }

    /**
     * The finally block records the elapsed time even when the pass throws; kind indexes
     * stageTimers, so it must be 0..8.
     */
    private inline fun <T> timed(kind: Int, pass: () -> T): T {
        val t0 = System.nanoTime()
        try {
            return pass()
        } finally {
            stageTimers[kind](System.nanoTime() - t0)
        }
    }

    /**
     * The tracked landmarks for the frame taken at [pts] (ns, the camera clock the analysis frames share) in frame
     * pixels (scaled from the analysis frame the tracker works in); false without a face.
     */
    private fun trackedFace(pts: Long): Boolean {
        val e = faceTracker
        // No sampling happens at all while the engine sees no face.
        if (!e.faceVisible) return false
        // The frame's ns timestamp becomes ms for the engine, and the snapshot lock keeps the
        // tracker from rewriting landmarks mid-copy.
        val mode = synchronized(e.snapshotLock) { e.sampleLandmarks(pts / 1_000_000, trackedPx) }
        when (mode) {
            SampleMode.EXACT -> stats.rawExact
            SampleMode.INTERPOLATE -> stats.rawInterp
            SampleMode.CLAMP -> stats.rawClamp
            SampleMode.FALLBACK -> stats.rawFallback
        }.incrementAndGet()
        // A fallback sample is counted but treated as no face.
        if (mode == SampleMode.FALLBACK) return false
        // y (index 3i + 1) scales by frame height over analysis height; x and z scale by the width
        // ratio. With a 480-wide analysis bitmap and a 1920-wide frame, x is multiplied by 4.
        for (i in trackedPx.indices) facePx[i] = trackedPx[i] * (if (i % 3 == 1) height / e.height else width / e.width)
        return true
    }

    private fun drawToOutput(texture: Int) {
        val surface = outputSurface ?: return
        // The current display, context and read surface are captured so the context can be put
        // back after the screen draw.
        val display = EGL14.eglGetCurrentDisplay()
        val ctx = EGL14.eglGetCurrentContext()
        val readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ)
        // The screen surface becomes current only for this draw; the context is then restored with
        // the saved read surface as both draw and read.
        EGL14.eglMakeCurrent(display, surface, surface, ctx)
        GLES20.glViewport(0, 0, outputWidth, outputHeight)
        if (screenProgram == 0) screenProgram = Errors.linkProgram(CAMERA_VS, SCREEN_FS)
        // The look texture is already upright, so the identity matrix is used.
        drawQuad(screenProgram, GLES20.GL_TEXTURE_2D, texture, IDENTITY)
        // Swapping presents the frame on the screen surface.
        EGL14.eglSwapBuffers(display, surface)
        EGL14.eglMakeCurrent(display, readSurface, readSurface, ctx)
    }

    /** Draws [texture] through [program] (CAMERA_VS: aPos, uTexMatrix) over the whole viewport. */
    private fun drawQuad(program: Int, target: Int, texture: Int, matrix: FloatArray) {
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(target, texture)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, matrix, 0)
        val pos = GLES20.glGetAttribLocation(program, "aPos")
        // With no array buffer bound, the attribute pointer reads the client-side QUAD floats.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glEnableVertexAttribArray(pos)
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, QUAD)
        // The strip draws the four corners of QUAD as two triangles covering the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * The colorPop face mask from this frame's tracked landmarks (tracker pixels, mapped by the engine's geometry)
     * over [source]. Without a face the last mask stays; the keep fades with the face.
     */
    private fun updateZoneMask(source: Int, tracked: Boolean) {
        // The stylizer's face strength follows the tracker's face alpha on every call, even when
        // no new mask is built.
        stylizer.faceStrength = faceTracker.faceAlpha
        // Without a face, or when the tracker builds no overlay, the mask texture from the last
        // call is kept.
        val overlay = (if (tracked) faceTracker.buildOverlay(trackedPx, zoneRect) else null) ?: return
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, zoneMask.overlayBuffer)
        // The overlay mesh is uploaded as floats, 4 bytes each.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, overlay.size * 4, java.nio.FloatBuffer.wrap(overlay), GLES20.GL_DYNAMIC_DRAW)
        // buildOverlay has already filled zoneRect, and buildZone uses it to fill the tables.
        faceTracker.buildZone(trackedPx, zoneRect, zoneTables)
        // Forced: the brow statistics follow every frame, blended with the last.
        zoneMask.render(source, zoneTables, zoneMask.overlayBuffer, faceTracker.getOverlayParts()!!, quadBuffer, true)
        stylizer.faceMaskTexture = zoneMask.maskTexture
        // The first four default-bound values become the stylizer's default face rectangle.
        System.arraycopy(zoneMask.defaultBounds, 0, stylizer.faceRectDefault, 0, 4)
    }

    /** Frees every GL object of the session; render thread. */
    fun releaseOnRenderThread() {
        frameSource = null
        // The blitter's ring and CPU path are released before the blitter is dropped.
        blitter?.releaseRing()
        blitter?.cpuPath?.release()
        blitter = null
        // Detaching destroys the window surface while the display is still current.
        setOutputSurface(null, 0, 0)
        // The SurfaceTexture is released before its OES texture is deleted.
        inputTexture?.release()
        inputTexture = null
        if (inputTextureId != 0) GLES20.glDeleteTextures(1, intArrayOf(inputTextureId), 0)
        inputTextureId = 0
        if (cameraProgram != 0) GLES20.glDeleteProgram(cameraProgram)
        cameraProgram = 0
        if (screenProgram != 0) GLES20.glDeleteProgram(screenProgram)
        screenProgram = 0
        if (cameraCopy[0] != 0) {
            GLES20.glDeleteFramebuffers(1, cameraCopy, 1)
            GLES20.glDeleteTextures(1, cameraCopy, 0)
            // Zeroing the ids makes any later runLookPasses call rebuild the copy.
            cameraCopy.fill(0)
        }
        if (modelSource[1] != 0) GLES20.glDeleteFramebuffers(1, modelSource, 1)
        modelSource.fill(0)
        modelOverlay.releaseTargets()
        GLES20.glDeleteProgram(modelOverlay.depthProgram); GLES20.glDeleteBuffers(3, intArrayOf(modelOverlay.vertexBuffer, modelOverlay.morphVertexBuffer, modelOverlay.indexBuffer), 0)
        modelOverlay.depthProgram = 0; modelOverlay.indexCount = 0
        // The zone mask and beauty passes free their own GL objects.
        zoneMask.release()
        beauty.release(true)
        if (quadBuffer != 0) GLES20.glDeleteBuffers(1, intArrayOf(quadBuffer), 0)
        quadBuffer = 0
        // Interrupts any running tracking task and ends the inference thread.
        inference.shutdownNow()
    }

    companion object {
        /**
         * Corner aPos (-1, -1) maps to uv (0, 0) and (1, 1) to (1, 1) before uTexMatrix is
         * applied; drawQuad relies on the names aPos and uTexMatrix.
         */
        private const val CAMERA_VS =
            "attribute vec2 aPos;\nuniform mat4 uTexMatrix;\nvarying vec2 vUv;\n" +
                "void main(){gl_Position=vec4(aPos,0.0,1.0);vUv=(uTexMatrix*vec4(aPos*0.5+0.5,0.0,1.0)).xy;}"
        /**
         * 32 bytes hold 8 floats, the four strip corners; the buffer is direct and in native
         * order, as client-side vertex arrays require, and flip rewinds it for reading.
         */
        private val QUAD: java.nio.FloatBuffer = java.nio.ByteBuffer.allocateDirect(32)
            .order(java.nio.ByteOrder.nativeOrder()).asFloatBuffer().apply { put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)).flip() }
        /**
         * The external-image extension is needed to sample the camera's OES texture.
         */
        private const val CAMERA_FS =
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 vUv;\n" +
                "uniform samplerExternalOES uTex;\nvoid main(){gl_FragColor=texture2D(uTex,vUv);}"

        /** Side of the square the tracker analyses. */
        /** The look's 2D output, already upright, drawn to the screen. */
        private const val SCREEN_FS =
            "precision mediump float;\nvarying vec2 vUv;\nuniform sampler2D uTex;\nvoid main(){gl_FragColor=texture2D(uTex,vUv);}"
        private val IDENTITY = FloatArray(16).also { android.opengl.Matrix.setIdentityM(it, 0) }
        /**
         * Every analysis bitmap is scaled to this square, so each submitted or parked frame is 256
         * x 256 = 65,536 pixels.
         */
        private const val TRACK_SIZE = 256
        /** Event states with only "always" (the first event) on. */
        private val ALWAYS = booleanArrayOf(true)

        /**
         * Hands one analysis frame to face tracking: scaled to the tracker's square, submitted to
         * the inference thread, or parked as the engine's pending frame while inference is busy.
         */
        @JvmStatic
        fun analyze(r: BeautyRenderer, bitmap: Bitmap, rotationDegrees: Int, frameWidth: Int, cropLeft: Int, tsMs: Long) {
            // A debug inference-rate cap drops frames that come too soon.
            val hz = r.tracker.inferHz
            // With the cap at 10 Hz, a frame arriving 60 ms after the last submission is dropped,
            // because the minimum gap is 100 ms.
            if (hz > 0f && r.lastSubmitMs >= 0 && tsMs - r.lastSubmitMs < 1000f / hz) return
            // The time is stored even when the frame is later parked or no backend is set.
            r.lastSubmitMs = tsMs
            val scaled = Bitmap.createScaledBitmap(bitmap, TRACK_SIZE, TRACK_SIZE, true)
            val pixels = IntArray(TRACK_SIZE * TRACK_SIZE)
            scaled.getPixels(pixels, 0, TRACK_SIZE, 0, 0, TRACK_SIZE, TRACK_SIZE)
            val engine = r.faceTracker
            // The tracker maps its square back onto this analysis frame: its size, rotation and lens.
            engine.width = bitmap.width.toFloat()
            engine.height = bitmap.height.toFloat()
            engine.pan = engine.height
            engine.rawWidth = frameWidth
            engine.sensorRotation = rotationDegrees
            r.inputGeometry?.let { engine.mirrored = it.mirrored }
            engine.markSubmitted(tsMs)
            val backend = r.backend ?: return
            // Only one task is in flight at a time; the thread that wins the flag queues it.
            if (!r.inferenceBusy.compareAndSet(false, true)) {
                // The running task takes the newest parked frame when it finishes.
                synchronized(engine.lockRing) {
                    // A newer parked frame replaces an older one under lockRing, so at most one
                    // frame waits.
                    engine.pendingTimestamp = tsMs
                    engine.pendingPixels = pixels
                    engine.pendingWidth = TRACK_SIZE
                    engine.pendingHeight = TRACK_SIZE
                }
                return
            }
            r.inference.execute {
                try {
                    FrameTrackingTask(tsMs, engine, pixels, TRACK_SIZE, TRACK_SIZE).invoke(backend)
                } finally {
                    // The flag is cleared in finally, so a failing task does not block later
                    // submissions.
                    r.inferenceBusy.set(false)
                }
            }
        }

        /** Copies the newest face box ([l, t, r, b], normalised) into [out]; true while it is recent. */
        @JvmStatic
        fun hasRecentFaceBox(r: BeautyRenderer, out: FloatArray): Boolean {
            val e = r.faceTracker
            synchronized(e.stateLock) {
                val stamp = e.cropStamp
                // A negative stamp means no box yet; the stamp is compared with elapsedRealtime,
                // so boxes older than 500 ms are refused.
                if (stamp < 0 || SystemClock.elapsedRealtime() - stamp > FACE_BOX_MAX_AGE_MS) return false
                System.arraycopy(e.cropRect, 0, out, 0, 4)
                return true
            }
        }

        private const val FACE_BOX_MAX_AGE_MS = 500L
    }
}
