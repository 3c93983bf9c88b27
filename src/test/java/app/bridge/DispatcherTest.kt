/*
 * Exercises Dispatcher, a wrapper built from a target and usually an integer code, against many
 * unrelated targets. These are player events over a Flutter method channel, camera image encoding,
 * future plumbing, camera-control results, preview surfaces, credential clearing, network
 * transport names, DataStore pieces and RecyclerView child removal. The code picks the behaviour
 * for a given target, as the ResultCallback cases with codes 11 to 16 show. Outgoing channel
 * traffic is caught by a BinaryMessenger that decodes each call into a method name and its
 * arguments.
 */
package app.bridge

import android.app.Activity
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.net.NetworkCapabilities
import android.util.Size
import android.view.View
import androidx.camera.core.CameraControl.OperationCanceledException
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.credentials.exceptions.ClearCredentialException
import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.protobuf.*
import androidx.recyclerview.widget.RecyclerView
import app.camera.*
import app.cameraimpl.QuirkSet
import app.errors.ChannelError
import app.futures.*
import app.playback.PlaybackHandler
import app.player.PlayerConfig
import app.results.ResultCallback
import app.storage.StoredStream
import app.stream.DataCollector
import com.google.firebase.datastorage.a_2
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ExecutionException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class DispatcherTest {
    /**
     * Returns the handler together with the list the fake messenger fills; the scope may be null.
     */
    private fun player(scope: CoroutineScope?): Pair<PlaybackHandler, MutableList<Pair<String, Any?>>> {
        val sent = mutableListOf<Pair<String, Any?>>()
        val dart = object : BinaryMessenger {
            override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
                // Rewinds so decoding starts at the first byte, whatever position the buffer
                // arrives at.
                message!!.rewind()
                StandardMethodCodec.INSTANCE.decodeMethodCall(message).let { sent += it.method to it.arguments }
            }
            override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {}
        }
        return PlaybackHandler(MethodChannel(dart, "player/events"), scope) to sent
    }

    @Test
    fun playerEventsGoToFlutter() {
        val (handler, sent) = player(CoroutineScope(Dispatchers.Unconfined))
        val events = Dispatcher(handler, 0)
        assertTrue(events.configure(PlayerConfig(1, 1, 30, 1)))
        // A null message becomes "unknown error", sent with status failure and the error type
        // unchanged.
        events.onError(3, null)
        events.onPlay()
        events.onPause()
        events.onComplete()
        assertEquals(listOf("onError" to mapOf("status" to "failure", "errorType" to 3, "errorMsg" to "unknown error"),
            "onPlay" to null, "onPause" to null, "onComplete" to null), sent)

        // With a null scope no event is sent at all, errors included.
        val (quiet, none) = player(null)
        Dispatcher(quiet, 0).onPlay()
        Dispatcher(quiet, 0).onError(1, "x")
        assertTrue(none.isEmpty())
    }

    @Test
    fun thirdBufferingInARowIsReportedOnceUntilPlayResumes() {
        val (handler, sent) = player(CoroutineScope(Dispatchers.Unconfined))
        val events = Dispatcher(handler, 0)
        // Two in a row are below the threshold, so nothing is sent.
        repeat(2) { events.onBuffering(1, null) }
        assertTrue(sent.isEmpty())
        // The count carries over: the first of these is the third in a row and is sent with its
        // value 2, and the next two are not sent.
        repeat(3) { events.onBuffering(2, null) }
        assertEquals(listOf("onBuffering" to 2), sent)
        events.onPlay()
        // onPlay resets the handler's retry count, so three more buffering calls report again, now
        // with 5.
        assertEquals(0, handler.mRetries)
        repeat(3) { events.onBuffering(5, null) }
        assertEquals("onBuffering" to 5, sent.last())
    }

    /**
     * Builds a 4 by 2 image with one plane, wraps it with rotation 90 and the capture result
     * "result", and asks for quality 95.
     */
    private fun packet(format: Int, bytes: ByteArray): Pair<EncodeRequest, CameraImage> {
        val buffer = ByteBuffer.wrap(bytes)
        val image = CameraImage(4, 2, format, arrayOf(ImagePlane(buffer, 4, 1)))
        val packet = ImagePacket(image, format, app.imageutils.ExifData(null), Size(4, 2), Rect(0, 0, 4, 2), 90,
            Matrix(), "result")
        return EncodeRequest(packet, 95) to image
    }

    /**
     * Takes ints so that bytes above 127 can be written as 0xFF; toByte wraps them to negative
     * values.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun jpegPassesThroughWithItsMetadata() {
        val (request, image) = packet(ImageFormat.JPEG, bytes(0xFF, 0xD8, 1, 2, 0xFF, 0xD9))
        // With no quirks the JPEG bytes are copied unchanged and the metadata is carried over.
        val out = Dispatcher(QuirkSet(emptyList()), 0).processImage(request) as app.capture.EncodedPacket
        assertArrayEquals(bytes(0xFF, 0xD8, 1, 2, 0xFF, 0xD9), out.data)
        assertEquals(ImageFormat.JPEG, out.format)
        assertEquals(Size(4, 2), out.size)
        assertEquals(90, out.rotationDegrees)
        assertEquals("result", out.captureResult)
        // The source image is closed once its bytes are taken.
        assertTrue(image.isClosed)
    }

    @Test
    fun jpegWithBadMetadataStartsAtTheRealImage() {
        val quirks = QuirkSet(listOf(IncorrectJpegMetadataQuirk()))
        // An APP1 segment, then junk instead of a marker, then the real image's SOI.
        val (junk, _) = packet(ImageFormat.JPEG, bytes(0xFF, 0xD8, 0xFF, 0xE1, 0, 4, 9, 9, 7, 7, 0xFF, 0xD8, 5, 0xFF, 0xD9))
        assertArrayEquals(bytes(0xFF, 0xD8, 5, 0xFF, 0xD9),
            (Dispatcher(quirks, 0).processImage(junk) as app.capture.EncodedPacket).data)
        // Start of scan reached: kept from the start.
        val (scan, _) = packet(ImageFormat.JPEG_R, bytes(0xFF, 0xD8, 0xFF, 0xDA, 1, 2))
        assertArrayEquals(bytes(0xFF, 0xD8, 0xFF, 0xDA, 1, 2), (Dispatcher(quirks, 0).processImage(scan) as app.capture.EncodedPacket).data)
        // Neither found and the last byte 0xFF: the copy is kept whole.
        val (tail, _) = packet(ImageFormat.JPEG, bytes(0xFF, 0xD8, 0, 1, 0xFF))
        assertArrayEquals(bytes(0xFF, 0xD8, 0, 1, 0xFF), (Dispatcher(quirks, 0).processImage(tail) as app.capture.EncodedPacket).data)
    }

    @Test
    fun otherFormatsAreRefusedAndStillClosed() {
        // PRIVATE is not among the accepted formats, so it is refused.
        val (request, image) = packet(ImageFormat.PRIVATE, bytes(1, 2))
        try {
            Dispatcher(QuirkSet(emptyList()), 0).processImage(request)
            fail()
        } catch (e: IllegalArgumentException) {
            assertEquals("Unexpected format: ${ImageFormat.PRIVATE}", e.message)
        }
        assertTrue(image.isClosed)
    }

    @Test
    fun yuvEncoderFailureIsACaptureError() {
        // No JPEG codec under Robolectric: the failure is reported as CameraX does, and the image closed.
        val planes = Array(3) { ImagePlane(ByteBuffer.wrap(ByteArray(8) { 100 }), 4, 1) }
        val image = CameraImage(4, 2, ImageFormat.YUV_420_888, planes)
        val request = EncodeRequest(ImagePacket(image, ImageFormat.YUV_420_888, null, Size(4, 2), Rect(0, 0, 4, 2), 0,
            Matrix(), null), 90)
        val error = runCatching { Dispatcher(QuirkSet(emptyList()), 0).processImage(request) }.exceptionOrNull()
        assertEquals(1, (error as ImageCaptureException).imageCaptureError)
        assertTrue(image.isClosed)
    }

    @Test
    fun futurePlumbing() {
        // Code 23 runs the function on the input, so 21 doubled gives 42.
        assertEquals(42, Dispatcher(app.functions.ValueFunction { (it as Int) * 2 }, 23).apply(21).get())
        // The format name is returned whatever the input.
        assertEquals("JPEG", Dispatcher.createWithFormat(ImageFormat.JPEG).apply("anything").get())

        val chain = ChainedFuture()
        // The Dispatcher acts as the resolver, and the tag it returns names the chain, so the
        // future's text contains it.
        val future = CallbackToFutureAdapter.getFuture(Dispatcher(chain, 7))
        assertTrue(future.toString().contains("FutureChain["))
        chain.completer!!.set("done")
        assertEquals("done", future.get())
        try {
            // A second future on the same chain fails with the chain's own message.
            CallbackToFutureAdapter.getFuture(Dispatcher(chain, 7)).get()
            fail()
        } catch (e: ExecutionException) {
            assertEquals("The result can only set once!", e.cause!!.message)
        }
        val list = FutureList()
        assertTrue(CallbackToFutureAdapter.getFuture(Dispatcher(list, 8)).toString().contains("ListFuture["))

        // Code 9 forwards success to the adapter's completer; "t" is only the tag.
        val forwarded = CallbackToFutureAdapter.getFuture<Any?> { Dispatcher(it, 9).onSuccess("v"); "t" }
        assertEquals("v", forwarded.get())
        val failed = CallbackToFutureAdapter.getFuture<Any?> { Dispatcher(it, 9).onFailure(IllegalStateException("no")); "t" }
        // get wraps the failure in an ExecutionException whose cause is the original exception.
        assertTrue(runCatching { failed.get() }.exceptionOrNull()!!.cause is IllegalStateException)
    }

    @Test
    fun cameraControlResultsGoToTheCallback() {
        val got = mutableListOf<Result<Any?>>()
        val cb = ResultCallback { got += it }
        val focus = ActionResult(true)
        // Code 11 reports success with null, dropping the value.
        Dispatcher(cb, 11).onSuccess("ignored")
        Dispatcher(cb, 14).onSuccess(focus)
        // Code 16 widens the Int to a Long, hence 3L.
        Dispatcher(cb, 16).onSuccess(3)
        assertEquals(listOf(null, focus, 3L), got.map { it.getOrNull() })
        got.clear()
        val cancelled = OperationCanceledException("cancelled")
        // Code 12 reports cancellation as a failure.
        Dispatcher(cb, 12).onFailure(cancelled)
        // Code 13 reports cancellation as success but other errors as failures.
        Dispatcher(cb, 13).onFailure(cancelled)
        Dispatcher(cb, 13).onFailure(IllegalStateException("x"))
        assertEquals(listOf(true, false, true), got.map { it.isFailure })
    }

    @Test
    fun surfaceCleanupAndCredentialClear() {
        var surface: Any? = "unset"
        val output = PreviewOutput { surface = it }
        // A surface becoming available leaves the callback uncalled, so the sentinel stays.
        Dispatcher(output, 0).onSurfaceAvailable()
        assertEquals("unset", surface)
        // Cleanup detaches the output and passes null to its callback.
        Dispatcher(output, 0).onSurfaceCleanup()
        assertFalse(output.attached)
        assertEquals(null, surface)

        val got = mutableListOf<Result<Any?>>()
        // A null result is turned into success with Unit.
        Dispatcher(ResultCallback { got += it }, 0).onResult(null)
        // The credential error becomes a ChannelError with code "Clear Failed", carrying the
        // exception's message.
        Dispatcher(ResultCallback { got += it }, 0).onCredentialError(ClearCredentialException("t", "denied"))
        assertEquals(Unit, got[0].getOrNull())
        val error = got[1].exceptionOrNull() as ChannelError
        assertEquals("Clear Failed" to "denied", error.code to error.message)
    }

    @Test
    fun transportTypes() {
        // No capabilities at all gives "none".
        assertEquals(listOf("none"), Dispatcher.getTransportTypes(null))
        fun caps(internet: Boolean, vararg transports: Int) = ShadowNetworkCapabilities.newInstance().also { c ->
            if (internet) shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            transports.forEach { shadowOf(c).addTransportType(it) }
        }
        // Without the internet capability, even a Wi-Fi transport gives "none".
        assertEquals(listOf("none"), Dispatcher.getTransportTypes(caps(false, NetworkCapabilities.TRANSPORT_WIFI)))
        // Names come in a fixed order, wifi, vpn, mobile, whatever order the transports were added
        // in.
        assertEquals(listOf("wifi", "vpn", "mobile"), Dispatcher.getTransportTypes(caps(true,
            NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_VPN, NetworkCapabilities.TRANSPORT_WIFI)))
        // Internet with no known transport gives "other".
        assertEquals(listOf("other"), Dispatcher.getTransportTypes(caps(true)))
    }

    @Test
    fun dataStorePieces() {
        val seen = mutableListOf<Any?>()
        val collector = object : DataCollector {
            // Returning Unit at once means emit never suspends, so collect finishes synchronously.
            override fun emit(value: Any?, continuation: Continuation<Unit>): Any? { seen += value; return Unit }
        }
        val done = object : Continuation<Unit> {
            override val context = EmptyCoroutineContext
            override fun resumeWith(result: Result<Unit>) {}
        }
        assertEquals(Unit, Dispatcher(StoredStream(flowOf("a", "b")), 0).collect(collector, done))
        assertEquals(listOf("a", "b"), seen)

        // Corruption is recovered with an empty preferences map.
        assertEquals(emptyMap<String, Any>(), Dispatcher(a_2("prefs"), 0).recover(CorruptionException("bad", null)))

        val bytes = ByteArrayOutputStream()
        val stream = CodedOutputStream(bytes)
        // The one-argument constructor registers the Dispatcher as the stream's wrapper.
        val writer = Dispatcher(stream)
        assertSame(writer, stream.wrapper)
        val schema = object : Schema<Any?> {
            // The schema gets the Dispatcher as its writer and writes one raw byte through its
            // target.
            override fun writeTo(message: Any?, writer: Any) = ((writer as Dispatcher).target as CodedOutputStream).writeRawBytes(byteArrayOf(7))
        }
        writer.writeMessage(5, object : MessageLite {}, schema)
        // Field 5 is written as a group: the start tag 5 shl 3 or 3 is 43, then comes the schema's
        // 7, then the end tag 5 shl 3 or 4 is 44.
        assertArrayEquals(byteArrayOf(43, 7, 44), bytes.toByteArray())
    }

    @Test
    fun recyclerChildIsDetachedAndRemoved() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val recycler = RecyclerView(activity)
        val child = View(activity)
        val holder = object : RecyclerView.ViewHolder(child) {}
        // The holder is set on the layout params so that RecyclerView can find it from the child.
        child.layoutParams = RecyclerView.LayoutParams(1, 1).apply { mViewHolder = holder }
        recycler.addView(child)
        val detached = mutableListOf<RecyclerView.ViewHolder>()
        recycler.mAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) { detached += holder }
        }
        // Detaching index 0 both notifies the adapter and removes the child.
        Dispatcher(recycler, 0).detachChildAt(0)
        assertEquals(listOf<RecyclerView.ViewHolder>(holder), detached)
        assertEquals(0, recycler.childCount)
    }
}
