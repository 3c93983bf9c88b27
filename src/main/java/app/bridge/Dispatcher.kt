/*
 * Adapts one object to many callback interfaces: player events become coroutine tasks on a
 * PlaybackHandler, camera capture buffers become EncodedPackets, future and result callbacks are
 * resolved, network capabilities become transport labels, and protobuf group fields are written.
 * Which behaviour a method uses depends on `kind` and on the runtime type held in `target`. Every
 * method casts `target` to the type it expects, so an instance must be built with the matching
 * kind and target for the interface it is called through, or the cast throws ClassCastException.
 * The secondary constructors fill in `target` for kinds that create their own state.
 */
package app.bridge

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Size

import androidx.camera.core.CameraControl.OperationCanceledException
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import androidx.camera.core.internal.utils.ImageUtil.CodecFailedException
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.credentials.exceptions.ClearCredentialException
import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.protobuf.CodedOutputStream
import androidx.datastore.preferences.protobuf.Internal
import androidx.datastore.preferences.protobuf.MessageLite
import androidx.datastore.preferences.protobuf.Schema
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView

import app.camera.ActionResult
import app.camera.CameraImage
import app.camera.PreviewOutput
import app.cameraimpl.QuirkSet
import app.capture.EncodedPacket
import app.concurrent.ListenableResult
import app.credentials.CredentialCallback
import app.errors.ChannelError
import app.formats.Formats
import app.functions.ValueFunction
import app.futures.AsyncTransform
import app.futures.ChainedFuture
import app.futures.FutureList
import app.futures.FutureListener
import app.futures.FutureUtils
import app.imageutils.ExifData
import app.imageutils.Transforms
import app.playback.BufferingTask
import app.playback.CompleteTask
import app.playback.ErrorTask
import app.playback.PauseTask
import app.playback.PlayTask
import app.playback.PlaybackHandler
import app.player.PlayerConfig
import app.player.PlayerListener
import app.processing.ProcessingStep
import app.results.ResultCallback
import app.results.ResultHelper
import app.state.StateHolder
import app.storage.StoredStream
import app.store.CorruptionRecovery
import app.store.MappingCollector
import app.stream.DataCollector
import app.stream.DataStream
import app.tasks.TaskLauncher
import app.util.CallbackErrors
import app.util.Checks
import app.util.JpegEncoder
import app.wrapping.Wrappers

import com.google.firebase.datastorage.JavaDataStorage

import io.flutter.view.TextureRegistry

import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.Objects
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * `target` is a var because the secondary constructors delegate with null and assign it
 * afterwards.
 */
@Suppress("UNCHECKED_CAST")
class Dispatcher(
    @JvmField var target: Any?,
    @JvmField val kind: Int,
) : ProcessingStep, PlayerListener, CallbackToFutureAdapter.Resolver<Any?>, AsyncTransform, FutureListener,
    TextureRegistry.SurfaceProducer.Callback, DataStream, CorruptionRecovery, CredentialCallback {

    /**
     * Accepts every config unconditionally, so no PlayerConfig is ever rejected here.
     */
    override fun configure(config: PlayerConfig): Boolean {
        return true // Accept all PlayerConfig instances
    }

    /**
     * A null message is reported as "unknown error". The event is silently dropped when the
     * handler has no scope.
     */
    override fun onError(errorType: Int, errorMsg: String?) {
        val errorInfo = mapOf(
            "status" to "failure",
            "errorType" to errorType,
            "errorMsg" to (errorMsg ?: "unknown error")
        )

        val handler = target as PlaybackHandler
        val scope = handler.mScope ?: return
        // The trailing 3 and the null arguments are passed to TaskLauncher.launch the same way by
        // every player callback in this class.
        TaskLauncher.launch(scope, null, null, ErrorTask(handler, errorInfo, null), 3)
    }

    /**
     * Each buffering event counts one retry. When mRetries reaches 3 (events 1, 2, 3),
     * isRetryInProgress is set and BufferingTask is launched once. Later events return early until
     * onPlay clears the flag. The flag is set before the scope check, so it stays set even when no
     * task is launched.
     */
    override fun onBuffering(bufferingMode: Int, appPlayerConfig: PlayerConfig?) {
        val handler = target as PlaybackHandler
        if (handler.isRetryInProgress) return
        handler.mRetries++
        if (handler.mRetries >= 3) {
            handler.isRetryInProgress = true
            val scope = handler.mScope ?: return
            TaskLauncher.launch(scope, null, null, BufferingTask(handler, bufferingMode, null), 3)
        }
    }

    override fun onPlay() {
        val handler = target as PlaybackHandler
        // Resetting both retry fields before launching means the next buffering streak starts
        // counting from zero again.
        handler.isRetryInProgress = false
        handler.mRetries = 0
        val scope = handler.mScope ?: return
        TaskLauncher.launch(scope, null, null, PlayTask(handler, null), 3)
    }

    override fun onPause() {
        val handler = target as PlaybackHandler
        val scope = handler.mScope ?: return
        TaskLauncher.launch(scope, null, null, PauseTask(handler, null), 3)
    }

    override fun onComplete() {
        val handler = target as PlaybackHandler
        val scope = handler.mScope ?: return
        TaskLauncher.launch(scope, null, null, CompleteTask(handler, null), 3)
    }

    /**
     * Kind 4 gets a fresh StateHolder and kind 20 a counter starting at 0. Every other kind keeps
     * a null target until a caller assigns one.
     */
    constructor(kind: Int) : this(null, kind) {
        when (kind) {
            4 -> target = StateHolder()
            20 -> target = AtomicInteger(0)
        }
    }

    /**
     * Kind 19 stores the quirk lookup itself. Any other kind wraps a nested kind-19 Dispatcher,
     * which buildResult later reads back as its quirk holder.
     */
    constructor(quirks: QuirkSet, kind: Int) : this(null, kind) {
        when (kind) {
            19 -> target = quirks.get(IncorrectJpegMetadataQuirk::class.java)
            else -> target = Dispatcher(quirks, 19)
        }
    }

    /**
     * Copies the JPEG bytes out of plane 0. When the metadata quirk is present, the copy is
     * scanned so that a leading broken section can be cut away. The result keeps the packet's
     * exif, size, crop, rotation, transform and capture result unchanged.
     */
    fun buildResult(request: EncodeRequest, format: Int): EncodedPacket {
        val packet = request.packet
        val quirkHolder = target as Dispatcher
        val image = packet.data() as CameraImage
        val incorrectJpegMetadataQuirk = quirkHolder.target as IncorrectJpegMetadataQuirk?
        var jpegStart = 0
        var compressed: ByteArray

        if (incorrectJpegMetadataQuirk != null) {
            val jpegImage: ByteBuffer = image.planes()[0].buffer()
            val capacity = jpegImage.capacity()
            compressed = ByteArray(capacity)
            jpegImage.rewind()
            jpegImage.get(compressed)

            // Both indices start at 2, just past the SOI marker at offset 0, so the leading SOI
            // never counts as the "second" one.
            var searchIndex = 2
            var startIndex = 2
            while (true) {
                // A marker (0xFF, read as signed -1) is only examined when four bytes remain,
                // enough for the marker pair and its two-byte length.
                if (startIndex + 4 <= capacity && compressed[startIndex].toInt() == -1) {
                    // Skip marker segments until the SOS marker is reached
                    if (compressed[startIndex + 1].toInt() != -38) {
                        // The segment length is big-endian and excludes the two marker bytes. For
                        // example, FF E1 00 10 at index 2 gives 0x0010 = 16, so the scan jumps to
                        // 2 + 16 + 2 = 20.
                        startIndex += ((compressed[startIndex + 2].toInt() and 0xff) shl 8 or
                            (compressed[startIndex + 3].toInt() and 0xff)) + 2
                        continue
                    }
                } else {
                    // SOS marker not reachable: look for a second SOI marker
                    while (true) {
                        val nextIndex = searchIndex + 1
                        if (nextIndex >= capacity) {
                            // Hitting the end without a second SOI (0xFF 0xD8) sets -1 as a "not
                            // found" sentinel.
                            jpegStart = -1
                            break
                        }
                        if (compressed[searchIndex].toInt() == -1 && compressed[nextIndex].toInt() == -40) {
                            jpegStart = searchIndex
                            break
                        }
                        searchIndex = nextIndex
                    }
                    // With no second SOI, the loop exits without trimming, so the full
                    // buffer-capacity copy is returned.
                    if (jpegStart == -1) {
                        break
                    }
                }
                // On reaching SOS, jpegStart is still 0, so this only trims the array to
                // the buffer's limit; after a second SOI, it drops every byte before that marker.
                compressed = Arrays.copyOfRange(compressed, jpegStart, jpegImage.limit())
                break
            }
        } else {
            // Without the quirk, the whole buffer capacity is copied, not just up to its limit.
            val dst = image.planes()[0].buffer()
            compressed = ByteArray(dst.capacity())
            dst.rewind()
            dst.get(compressed)
        }
        val exif = packet.exif()
        // A packet without exif fails here with NullPointerException instead of producing a packet
        // with null exif.
        Objects.requireNonNull(exif)
        val size = packet.size()
        val cropRect = packet.cropRect()
        val rotationDegrees = packet.rotationDegrees()
        val sensorToBufferTransformMatrix = packet.sensorToBufferTransform()
        val exposureLatencyNs = packet.captureResult()

        return EncodedPacket(
            compressed, exif, format, size, cropRect,
            rotationDegrees, sensorToBufferTransformMatrix, exposureLatencyNs
        )
    }

    /**
     * The collector is wrapped in a MappingCollector before delegating. COROUTINE_SUSPENDED is
     * passed through so the caller suspends as well; any completed result is reported as Unit.
     */
    override fun collect(collector: DataCollector, continuation: Continuation<Unit>): Any? {
        val result = (target as StoredStream).collect(MappingCollector(collector, 0), continuation)
        if (result === COROUTINE_SUSPENDED) {
            return result
        }
        return Unit
    }

    override fun apply(input: Any?): ListenableResult {
        // The function runs synchronously, and its value is returned inside an already-completed
        // future.
        return FutureUtils.immediate((target as ValueFunction).apply(input))
    }

    override fun recover(e: CorruptionException): Any? {
        return JavaDataStorage.b((target as com.google.firebase.datastorage.a_2).b, e)
    }

    /**
     * The adapter is told the holder is detached and the view's animation is cleared before
     * removal. removeViewAt runs even when getChildAt returns null for the index.
     */
    fun detachChildAt(index: Int) {
        (target as RecyclerView).apply {
            getChildAt(index)?.let { view ->
                val holder = RecyclerView.getChildViewHolderInt(view)
                val adapter = mAdapter

                if (adapter != null && holder != null) {
                    adapter.onViewDetachedFromWindow(holder)
                }

                view.clearAnimation()
            }
            removeViewAt(index)
        }
    }

    override fun onSurfaceCleanup() {
        val callback = target as PreviewOutput
        // Detaching first and then passing null tells the consumer that no surface is available
        // any more.
        callback.detach()
        callback.surfaceCallback.accept(null)
    }

    override fun onSurfaceAvailable() {
    }

    /**
     * The incoming result is ignored; the callback always receives Result.success(Unit).
     */
    override fun onResult(result: Any?) {
        (target as ResultCallback).invoke(Result.success(Unit))
    }

    override fun onCredentialError(error: Any?) {
        // Any error that is not a ClearCredentialException throws ClassCastException here.
        // Otherwise it is delivered as ChannelError "Clear Failed" carrying the exception's
        // message.
        val e: Throwable = error as ClearCredentialException
        CallbackErrors.deliver(target as ResultCallback, ChannelError("Clear Failed", e.message))
    }

    /**
     * Kind 9 completes a future; if set itself throws, that throwable fails the future instead.
     * Kinds 11, 12, 13 and 15 report null, and kind 14 reports an ActionResult. Every other kind
     * expects an Int and widens it, so 5 is reported as 5L.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            9 -> {
                val completer = target as CallbackToFutureAdapter.Completer<Any?>
                try {
                    completer.set(result)
                } catch (e: Throwable) {
                    completer.setException(e)
                }
            }
            11, 12, 13, 15 -> ResultHelper.succeed(null, target as ResultCallback)
            14 -> ResultHelper.succeed(result as ActionResult?, target as ResultCallback)
            else -> ResultHelper.succeed((result as Int).toLong(), target as ResultCallback)
        }
    }

    /**
     * Stores the completer on the chain or list and returns a descriptive label for the future.
     * checkState makes a second attachment fail instead of replacing the first completer.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any {
        return when (kind) {
            7 -> {
                val chain = target as ChainedFuture
                Checks.checkState(chain.completer == null, "The result can only set once!")
                chain.completer = completer
                "FutureChain[$chain]"
            }
            else -> {
                val list = target as FutureList
                Checks.checkState(list.completer == null, "The result can only set once!")
                list.completer = completer
                "ListFuture[$this]"
            }
        }
    }

    /**
     * Kinds 13, 14 and all unlisted kinds fall through to the else branch.
     */
    override fun onFailure(e: Throwable) {
        when (kind) {
            9 -> (target as CallbackToFutureAdapter.Completer<Any?>).setException(e)
            11, 12, 15 -> ResultHelper.fail(e, target as ResultCallback)
            else -> {
                // A cancelled camera operation is reported as a plain success
                val callback = target as ResultCallback
                if (e is OperationCanceledException) {
                    ResultHelper.succeed(null, callback)
                } else {
                    ResultHelper.fail(e, callback)
                }
            }
        }
    }

    @Throws(Exception::class)
    fun processImage(input: Any?): Any? {
        val request = input as EncodeRequest
        val packet = request.packet
        try {
            return when (val format = packet.format()) {
                ImageFormat.YUV_420_888 -> buildJpegResult(request)
                ImageFormat.JPEG, ImageFormat.JPEG_R -> this.buildResult(request, format)
                else -> throw IllegalArgumentException("Unexpected format: $format")
            }
        } finally {
            (packet.data() as CameraImage).close()
        }
    }

    companion object {
        @JvmStatic
        fun getTransportTypes(capabilities: NetworkCapabilities?): ArrayList<String> {
            return ArrayList<String>().apply {
                if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    add("none")
                    return@apply
                }

                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                    add("wifi")
                }

                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    add("ethernet")
                }

                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    add("vpn")
                }

                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    add("mobile")
                }

                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    add("bluetooth")
                }

                // The satellite transport is only queried on API 35 (VANILLA_ICE_CREAM) and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_SATELLITE)) {
                    add("satellite")
                }

                // Reaching this point already implies INTERNET, so a connection on an unlisted
                // transport is labelled "other".
                if (isEmpty() && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    add("other")
                }

                if (isEmpty()) {
                    add("none")
                }
            }
        }

        @JvmStatic
        @Throws(ImageCaptureException::class)
        fun buildJpegResult(request: EncodeRequest): EncodedPacket {
            val packet = request.packet
            val image = packet.data() as CameraImage
            val cropRect = packet.cropRect()
            val data = try {
                JpegEncoder.encodeYuv(
                    image,
                    cropRect,
                    request.jpegQuality,
                    packet.rotationDegrees()
                )
            } catch (e: CodecFailedException) {
                throw ImageCaptureException(1, "Failed to encode the image to JPEG.", e)
            }

            val exif = try {
                val bais = ByteArrayInputStream(data)
                ExifData(ExifInterface(bais))
            } catch (e: IOException) {
                throw ImageCaptureException(0, "Failed to extract Exif from YUV-generated JPEG", e)
            }

            // The encoded image contains only the crop region, so its size is the crop size and
            // its new crop rect starts at the origin.
            val size = Size(cropRect.width(), cropRect.height())
            val newCropRect = Rect(0, 0, cropRect.width(), cropRect.height())
            val rotationDegrees = packet.rotationDegrees()
            val sensorToBufferTransform = packet.sensorToBufferTransform()
            val normalizedRect: RectF = Transforms.normalizedRect

            // The encoded image starts at the crop origin
            val mappingMatrix = Matrix(sensorToBufferTransform)
            // For a crop starting at (100, 50), a sensor point that mapped to buffer pixel (100,
            // 50) now maps to (0, 0) in the encoded image.
            mappingMatrix.postTranslate((-cropRect.left).toFloat(), (-cropRect.top).toFloat())

            val exposureLatencyNs = packet.captureResult()

            // 256 is the value of ImageFormat.JPEG, so YUV input is reported as JPEG.
            return EncodedPacket(
                data, exif, 256, size, newCropRect,
                rotationDegrees, mappingMatrix, exposureLatencyNs
            )
        }

        @JvmStatic
        fun createWithFormat(format: Int): Dispatcher {
            // Kind 23 holds the wrapped format value as its target.
            return Dispatcher(Wrappers.wrap(Formats.fromInt(format)), 23)
        }
    }

    /**
     * A null stream fails in checkNotNull before anything is assigned. Setting output.wrapper to
     * this lets writeMessage pass this dispatcher back to the schema for nested writes.
     */
    constructor(output: CodedOutputStream) : this(null, 25) {
        Internal.checkNotNull(output, "output")
        target = output
        output.wrapper = this
    }

    @Throws(IOException::class)
    fun writeMessage(fieldNumber: Int, value: Any?, schema: Schema<Any?>) {
        val output = target as CodedOutputStream
        val messageValue = value as MessageLite

        // Group field: start-group tag, message body, end-group tag
        output.writeTag(fieldNumber, 3)
        schema.writeTo(messageValue, output.wrapper)
        output.writeTag(fieldNumber, 4)
    }
}
