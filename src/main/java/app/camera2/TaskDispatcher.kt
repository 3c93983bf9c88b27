/*
 * Runs one deferred camera, effects or muxer task chosen by kind, casting the stored target and
 * argument to that branch's types and returning the result as Any?. The branches resize the
 * renderer, stop frame capture, load and validate an effects look, unregister availability
 * callbacks, match a regex, choose dynamic ranges and sizes for an encoder, add a muxer track,
 * check stream use cases and pick an AE fps range. Branches with nothing to report return Unit.
 * Any kind above 11 sends a method channel result through a ResultSender.
 */
package app.camera2

import app.camera.CameraEventDispatcher
import app.effects.BytesPayload
import app.effects.ChunkSource
import app.effects.ConfigValidator
import app.effects.EffectConfig
import app.effects.ErrorDetail
import app.effects.FilePayload
import app.effects.HashedContent
import app.effects.KeyValuePayload
import app.effects.LoadFailure
import app.effects.LookInfo
import app.effects.LookLoader
import app.effects.TextPayload
import app.effects.TextSource
import app.results.ResultSender
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.graphics.ImageFormat
import android.media.MediaFormat
import android.os.Build
import android.os.Looper
import android.util.Range
import android.util.Size
import androidx.camera.camera2.compat.quirk.AeFpsRangeLegacyQuirk
import androidx.media3.muxer.MuxerException
import com.gravix.effects.GfxException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.IOException
import camera.device.AvailabilityListener
import camera.device.AvailabilityRegistry
import camera.device.AvailabilityTracker
import camera.device.CameraEvent
import camera.usecase.UseCaseEntry
import camera.metadata.MetadataView
import camera.compat.MetadataHolder
import camera.video.DynamicRangeRequest
import camera.video.DynamicRangeResult
import camera.video.ProfileEntry
import camera.codec.CodecRegistry
import camera.profiles.MimeConstants
import camera.core.DynamicRangeKey
import media.output.MuxerHolder
import media.container.TrackEntry
import media.metadata.PacketInfo
import media.format.MediaFormatUtils
import media.util.OrderComparator
import util.StateChecks

/**
 * The target and argument must have the types the chosen branch casts to, or invoke fails at the
 * cast.
 */
class TaskDispatcher(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val controller = target as CameraController
                val size = argument as Size
                val renderer = controller.renderer
                val width = size.width
                val height = size.height
                // Fields are written only when the size actually changes, so a repeated report of
                // the same size never raises geometryChanged again.
                if (width != renderer.width || height != renderer.height) {
                    renderer.width = width
                    renderer.height = height
                    renderer.geometryChanged = true
                }
                return Unit
            }
            1 -> {
                val state = target as CameraState
                val capturer = argument as FrameCapturer?
                state.renderer.setOutputSurface(null, 0, 0)
                return capturer?.stop()
            }
            2 -> {
                val plugin = target as GravixEffectsPlugin
                val call = argument as MethodCall
                val context = plugin.appContext
                // The call is reduced to one of five source shapes, and each branch below either
                // yields the raw look bytes or returns a LoadFailure from run.
                val source = GravixEffectsPlugin.parseLookSource(call)
                val result = run {
                    val bytes: ByteArray = when (source) {
                        is BytesPayload -> source.bytes
                        is FilePayload -> {
                            val file = source.file
                            if (!file.isFile) return@run LoadFailure("E_NOT_FOUND", "no file " + file.path)
                            val cap = EffectConfig.lock.maxLookBytes(context)
                            // The size is checked before reading, so an oversized file is never
                            // loaded; a file of exactly cap bytes passes.
                            if (file.length() > cap) return@run LoadFailure("E_TOO_LARGE", "file is " + file.length() + " bytes, cap " + cap)
                            try {
                                source.file.readBytes()
                            } catch (e: IOException) {
                                return@run LoadFailure("E_NOT_FOUND", e.message.toString())
                            }
                        }
                        is TextSource -> {
                            val path = source.text
                            // A missing asset becomes null here, and the elvis turns that into
                            // E_NOT_FOUND.
                            val stream = (try { context.assets.open(path) } catch (e: IOException) { null })
                                ?: return@run LoadFailure("E_NOT_FOUND", "no such look: $path")
                            val cap = EffectConfig.lock.maxLookBytes(context)
                            val out = ByteArrayOutputStream()
                            stream.use { input ->
                                val buffer = ByteArray(16 * 1024)
                                while (true) {
                                    val read = try {
                                        input.read(buffer)
                                    } catch (e: IOException) {
                                        return@run LoadFailure("E_NOT_FOUND", e.message.toString())
                                    }
                                    if (read < 0) break
                                    out.write(buffer, 0, read)
                                    // The cap is checked after each chunk, so reading stops as
                                    // soon as more than cap bytes are buffered; with a 100 KiB
                                    // cap, six 16 KiB chunks make 96 KiB and pass, and the seventh
                                    // reaches 112 KiB and fails.
                                    if (out.size() > cap) {
                                        return@run LoadFailure("E_TOO_LARGE", "$path is larger than the $cap-byte cap")
                                    }
                                }
                            }
                            out.toByteArray()
                        }
                        is TextPayload -> {
                            val presetName = source.text
                            // Preset names map to assets under presets/ with a .gfx suffix; read
                            // errors and oversize both report E_UNKNOWN_PRESET, the same as a
                            // preset that does not exist.
                            val stream = (try { context.assets.open("presets/$presetName.gfx") } catch (e: IOException) { null })
                                ?: return@run LoadFailure("E_UNKNOWN_PRESET", "no built-in preset named \"$presetName\"")
                            val cap = EffectConfig.lock.maxLookBytes(context)
                            val out = ByteArrayOutputStream()
                            stream.use { input ->
                                val buffer = ByteArray(16 * 1024)
                                while (true) {
                                    val read = try {
                                        input.read(buffer)
                                    } catch (e: IOException) {
                                        return@run LoadFailure("E_UNKNOWN_PRESET", "no built-in preset named \"$presetName\"")
                                    }
                                    if (read < 0) break
                                    out.write(buffer, 0, read)
                                    if (out.size() > cap) {
                                        return@run LoadFailure("E_UNKNOWN_PRESET", "no built-in preset named \"$presetName\"")
                                    }
                                }
                            }
                            out.toByteArray()
                        }
                        is KeyValuePayload -> {
                            // A key and value fetch goes through the loader's cache and, per its
                            // error text, may need network I/O, so it is refused on the main
                            // looper's thread.
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                return@run LoadFailure("E_MAIN_THREAD", "network I/O is not allowed on the main thread; use the callback overload")
                            }
                            val cache = LookLoader.getCache(context)
                            val fetched = cache.fetch(source.key, source.value)
                            // The fetch either yields hashed content, whose bytes are used, or an
                            // error whose code and message are passed on unchanged.
                            when (fetched) {
                                is HashedContent -> fetched.bytes
                                is ErrorDetail -> return@run LoadFailure(fetched.errorCode, fetched.errorMessage)
                            }
                        }
                        else -> throw NoWhenBranchMatchedException()
                    }
                    try {
                        // Parsing uses options from the same locked config that supplied the size
                        // cap.
                        val options = EffectConfig.lock.parseOptions(context)
                        val parsed = ConfigValidator.parseManifest(bytes, options)
                        val manifest = parsed.manifest
                        val id = manifest.id
                        val name = manifest.name
                        // An empty manifest name falls back to the id for display.
                        val displayName = if (name.isEmpty()) manifest.id else name
                        val version = manifest.version
                        val fileSize = bytes.size.toLong()
                        val thumbnail = parsed.thumbnail
                        ChunkSource(LookInfo(id, thumbnail, fileSize, displayName, version))
                    } catch (e: GfxException) {
                        val code = e.code
                        val message = e.message
                        // A GfxException keeps its own code and uses that code as the message when
                        // its message is null; any other exception becomes E_INTERNAL, naming the
                        // exception's class.
                        LoadFailure(code, message ?: code)
                    } catch (e: Exception) {
                        LoadFailure("E_INTERNAL", "${e.javaClass.simpleName}: ${e.message}")
                    }
                }
                // A successful load becomes a map of look fields; a failure is thrown as a
                // CodedException with the same code and message.
                return when (result) {
                    is ChunkSource -> mapOf<String, Any?>(
                            "id" to result.source.id,
                            "name" to result.source.name,
                            "formatVersion" to result.source.formatVersion,
                            "fileSize" to result.source.fileSize,
                            "thumbnail" to result.source.thumbnail,
                        )
                    is LoadFailure -> throw CodedException(result.code, result.message)
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            3 -> {
                (target as CameraEventDispatcher).invoke(argument as CameraEvent)
                return Unit
            }
            4 -> {
                (target as CameraManager).unregisterAvailabilityCallback(argument as AvailabilityListener)
                return Unit
            }
            5 -> {
                val registry = target as AvailabilityRegistry
                val tracker = argument as AvailabilityTracker
                registry.manager.unregisterAvailabilityCallback(tracker)
                return Unit
            }
            6 -> {
                (target as CameraManager).unregisterAvailabilityCallback(argument as AvailabilityTracker)
                return Unit
            }
            7 -> {
                val regex = target as Regex
                val input = argument as String
                // Returns the first match found from the start of the input, or null when nothing
                // matches.
                return regex.find(input, 0)
            }
            8 -> {
                val registry = target as CodecRegistry
                val request = argument as DynamicRangeRequest
                val mime = request.mime
                val cameraInfo = request.capabilities
                // Four cases yield DynamicRangeResult(0): no encoder info for the mime, no camera
                // dynamic ranges, no overlap with codec ranges, or no usable size.
                val encoderInfo = registry.findEncoderInfo(mime) ?: return DynamicRangeResult(0)
                val supportedRanges = cameraInfo.supportedDynamicRanges
                if (supportedRanges.isEmpty()) return DynamicRangeResult(0)

                // Dynamic ranges for which at least one profile is known for this mime type
                val codecRanges = LinkedHashSet<DynamicRangeKey>()
                // A range counts for the codec when any of its mime tables lists at least one
                // profile for this mime.
                for ((key, bucket) in MimeConstants.profilesByRange) {
                    val profiles = ArrayList<Any?>()
                    for (table in bucket.mimeTables.values) {
                        val entries = table[mime]
                        if (entries != null) {
                            profiles.addAll(entries)
                        }
                    }
                    if (profiles.isNotEmpty()) {
                        codecRanges.add(key)
                    }
                }

                // Only ranges that both the camera and the codec support are kept, and intersect
                // keeps the camera's iteration order.
                val ranges = supportedRanges.intersect(codecRanges)
                if (ranges.isEmpty()) return DynamicRangeResult(0)

                val resolutions = cameraInfo.getSupportedResolutions(ImageFormat.PRIVATE).toHashSet()

                val entries = ArrayList(ProfileEntry.allEntries).filterIsInstance<ProfileEntry>()
                // Each profile entry takes the first of its typical sizes that the camera offers
                // in PRIVATE format and the encoder accepts; entries with no such size are left
                // out.
                val sizes = entries.mapNotNull { entry ->
                    entry.typicalSizes.firstOrNull { it in resolutions && encoderInfo.isSizeSupported(it.width, it.height) }?.let { entry to it }
                }
                // If an entry appears twice, toMap keeps the last size found for it.
                val sizeMap = sizes.toMap()
                return if (sizeMap.isEmpty()) DynamicRangeResult(0) else DynamicRangeResult(ranges, sizeMap)
            }
            9 -> {
                val holder = target as MuxerHolder
                val format = argument as MediaFormat
                val muxer = holder.muxer!!
                val writer = muxer.writer
                // Adding a track to a closed muxer fails this state check before anything is
                // written.
                StateChecks.checkState(!muxer.closed)
                return try {
                    // -Float.MAX_VALUE is the default so an absent key can be told apart from any
                    // real rate.
                    val captureRate = MediaFormatUtils.getFloat(format, "capture-rate", -Float.MAX_VALUE)
                    if (captureRate != -Float.MAX_VALUE) {
                        // Big-endian bytes of the float value
                        val bits = captureRate.toBits()
                        // For example, a capture rate of 120 fps has bits 0x42F00000 and is stored
                        // as the bytes 42 F0 00 00.
                        val value = byteArrayOf((bits shr 24).toByte(), (bits shr 16).toByte(), (bits shr 8).toByte(), bits.toByte())
                        writer.addMetadataEntry(PacketInfo("com.android.capture.fps", value, 0, 23))
                    }
                    val trackFormat = MediaFormatUtils.createFormat(format)
                    val trackGroup = writer.trackGroup
                    // Track ids are handed out in sequence from the writer's counter, and the new
                    // id is what the branch returns.
                    val trackId = writer.nextTrackId
                    writer.nextTrackId = trackId + 1
                    val track = TrackEntry(trackId, trackFormat, trackGroup.sampleCopyEnabled)
                    trackGroup.tracks.add(track)
                    // The group's track list is sorted again after each addition, and the new
                    // track is also recorded in the writer's added tracks.
                    trackGroup.tracks.sortWith(OrderComparator(7))
                    writer.addedTracks.add(track)
                    trackId
                } catch (e: MuxerException) {
                    // MuxerException is wrapped in an unchecked RuntimeException for the caller.
                    throw RuntimeException(e)
                }
            }
            10 -> {
                val holder = target as MetadataHolder
                val entries = argument as List<UseCaseEntry>
                val metadata = holder.metadata
                // Stream use cases are read only on API 33 and above; below that, or when the
                // device lists none, the answer is false.
                if (Build.VERSION.SDK_INT >= 33) {
                    val key = CameraCharacteristics.SCALER_AVAILABLE_STREAM_USE_CASES
                    val useCases = metadata.get(key) as LongArray?
                    if (useCases != null && useCases.isNotEmpty()) {
                        val set = HashSet<Long>()
                        for (useCase in useCases) set.add(useCase)
                        // Every entry's use case must be in the device's set, so one missing use
                        // case makes the result false, while an empty entry list gives true.
                        for (entry in entries) {
                            if (!set.contains(entry.spec.streamUseCase)) {
                                return false
                            }
                        }
                        return true
                    }
                }
                return false
            }
            11 -> {
                val metadata = target as MetadataView
                val quirk = argument as AeFpsRangeLegacyQuirk
                val key = CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES
                val ranges = metadata.get(key) as Array<Range<Int>>?
                var range: Range<Int>? = null
                if (ranges != null && ranges.isNotEmpty()) {
                    for (candidate in ranges) {
                        // Values reported in thousandths of a frame per second are scaled down
                        val upper = if (candidate.upper >= 1000) candidate.upper / 1000 else candidate.upper
                        val lower = if (candidate.lower >= 1000) candidate.lower / 1000 else candidate.lower
                        val normalized = Range(lower, upper)
                        // Among ranges whose upper bound is 30 after scaling, the smallest lower
                        // bound wins; for example, 15000..30000 becomes 15..30 and beats 24..30,
                        // and null is returned when no range has an upper bound of 30.
                        if (normalized.upper == 30 && (range == null || normalized.lower < range!!.lower)) {
                            range = normalized
                        }
                    }
                }
                return range
            }
            else -> {
                (target as ResultSender).send(argument as MethodChannel.Result)
                return Unit
            }
        }
    }
}
