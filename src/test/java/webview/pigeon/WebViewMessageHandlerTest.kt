/*
 * Robolectric tests for WebViewMessageHandler, whose behaviour is chosen by the int passed to its
 * constructor. The tests drive it through four paths: onMessage replies, reply() logging under the
 * "Gravix" tag, apply() mappings, and the extractor and view callbacks. Cues go through apply(16)
 * to a Bundle, through a real Parcel, and back through apply(15), so a field survives only if both
 * directions and parcelling carry it. Replies use a list convention: a one-element list means
 * success, and a three-element list starting with the exception's simple name means failure.
 */
package webview.pigeon

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Parcel
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.webkit.WebViewClient
import fallback.FallbackExtractor
import insets.WindowInsets
import media.TimedValue
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.webrtc.EglThread
import pairs.KeyValue
import text.ColorSpan
import text.Cue
import text.CueBuilder
import text.ItalicSpan
import text.LinkSpan
import text.TagSpan
import track.Sample
import track.TrackExtractor

@RunWith(RobolectricTestRunner::class)
class WebViewMessageHandlerTest {
    /**
     * Builds a handler of the given kind, sends it one message and returns the reply list. The
     * reply callback must run before onMessage returns, or reply stays null and the cast to List
     * throws.
     */
    private fun answer(kind: Int, message: List<Any?>): List<*> {
        var reply: Any? = null
        WebViewMessageHandler(kind).onMessage(message) { reply = it }
        return reply as List<*>
    }

    @Test
    fun overrideUrlLoadingFlagIsSetFromDart() {
        val client = FlutterWebViewClient()
        // Success is the one-element list holding null, and the Dart-sent true lands on the
        // client's flag.
        assertEquals(listOf(null), answer(1, listOf(client, true)))
        assertTrue(client.returnValueForShouldOverrideUrlLoading)
        // A plain WebViewClient is refused: the reply becomes the three-element error form instead
        // of throwing out of onMessage.
        val refused = answer(1, listOf(WebViewClient(), true))
        assertEquals("IllegalStateException", refused[0])
        assertEquals(3, refused.size)
    }

    @Test
    fun urlParseRepliesValueOrError() {
        // Kind 0 normalises the path, so "/a/../b" drops "a" and its "..", leaving "/b".
        assertEquals(listOf("https://example.com/b"), answer(0, listOf("https://example.com/a/../b")))
        // A space in the host cannot be parsed, so the reply is the error form, led by the
        // exception's simple name.
        assertEquals("URISyntaxException", answer(0, listOf("https://exa mple.com"))[0])
    }

    @Test
    fun flutterApiRepliesAreLogged() {
        // Logs left by earlier tests would otherwise show up in the tag lookups below.
        ShadowLog.clear()
        // A one-element list counts as success, so nothing is logged.
        WebViewMessageHandler(0).reply(listOf(null))
        assertTrue(ShadowLog.getLogsForTag("Gravix").isEmpty())
        // A three-element list is an error, and its second element becomes the logged throwable's
        // message.
        WebViewMessageHandler(0).reply(listOf("code", "failed", null))
        // A null reply is logged as a failed connection on the doUpdateVisitedHistory channel.
        WebViewMessageHandler(0).reply(null)
        val logged = ShadowLog.getLogsForTag("Gravix").map { it.throwable.message }
        assertEquals(listOf("failed",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory'."),
            logged)
    }

    /** The bundle as it arrives in another process. */
    private fun parcelled(bundle: Bundle): Bundle {
        // Writing and re-reading through a real Parcel proves the Bundle holds only parcelable
        // values, not references to the original cue.
        val parcel = Parcel.obtain()
        try {
            bundle.writeToParcel(parcel, 0)
            // Reading starts where writing stopped unless the position is reset to 0, so the new
            // Bundle would read nothing.
            parcel.setDataPosition(0)
            return Bundle.CREATOR.createFromParcel(parcel).apply { classLoader = javaClass.classLoader }
        } finally {
            // The parcel goes back to the pool even when reading throws.
            parcel.recycle()
        }
    }

    @Test
    fun textCueRoundTripKeepsSpansAndPlacement() {
        val text = SpannableString("hello world")
        // Four span types with different ranges and flags, so the test can check each span's type,
        // range and flag on its own.
        text.setSpan(TagSpan("ruby", 2), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(ColorSpan(Color.RED, Color.BLACK, 1), 6, 11, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        text.setSpan(ItalicSpan(), 0, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(LinkSpan("https://x"), 2, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val cue = CueBuilder().apply {
            this.text = text; textAlignment = Layout.Alignment.ALIGN_CENTER
            line = 0.8f; lineType = 0; lineAnchor = 1; position = 0.5f; positionAnchor = 1
            textSize = 0.05f; textSizeType = 1; size = 0.9f; vertical = true; lineSpacing = 7
            paddingType = 2; paddingFraction = 0.25f; paddingLength = 3
        }.build()
        // Cue to Bundle is kind 16, and Bundle to Cue is kind 15; the parcel round trip sits
        // between them.
        val back = WebViewMessageHandler(15).apply(parcelled(WebViewMessageHandler(16).apply(cue) as Bundle)) as Cue
        assertEquals("hello world", back.text.toString())
        assertEquals(Layout.Alignment.ALIGN_CENTER, back.textAlignment)
        // All thirteen placement fields are compared in one list, so any dropped or swapped field
        // fails the test.
        assertEquals(listOf(0.8f, 0, 1, 0.5f, 1, 0.05f, 1, 0.9f, true, 7, 2, 0.25f, 3),
            listOf(back.line, back.lineType, back.lineAnchor, back.position, back.positionAnchor, back.textSize,
                back.textSizeType, back.size, back.vertical, back.lineSpacing, back.paddingType, back.paddingFraction,
                back.paddingLength))
        val spanned = back.text as Spanned
        val tag = spanned.getSpans(0, 11, TagSpan::class.java).single()
        assertEquals("ruby" to 2, tag.tag to tag.value)
        assertEquals(0 to 5, spanned.getSpanStart(tag) to spanned.getSpanEnd(tag))
        val color = spanned.getSpans(0, 11, ColorSpan::class.java).single()
        // The INCLUSIVE_INCLUSIVE flag must survive, not just the span's range.
        assertEquals(Spanned.SPAN_INCLUSIVE_INCLUSIVE, spanned.getSpanFlags(color))
        assertEquals(1, spanned.getSpans(0, 11, ItalicSpan::class.java).size)
        assertEquals("https://x", spanned.getSpans(0, 11, LinkSpan::class.java).single().url)
    }

    @Test
    fun bitmapCueAndPairedFields() {
        val bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
        val bundle = WebViewMessageHandler(16).apply(CueBuilder().apply { this.bitmap = bitmap; bitmapHeight = 0.3f }.build()) as Bundle
        // The bitmap is stored as non-empty encoded bytes under FIELD_BITMAP_BYTES.
        assertTrue(bundle.getByteArray(Cue.FIELD_BITMAP_BYTES)!!.isNotEmpty())
        // Text is added to a bitmap bundle to show that the bitmap wins: image.text comes back
        // null.
        bundle.putCharSequence(Cue.FIELD_TEXT, "dropped")
        val image = WebViewMessageHandler(15).apply(bundle) as Cue
        assertNull(image.text)
        // The 3x2 size survives encoding and decoding.
        assertEquals(3 to 2, image.bitmap!!.width to image.bitmap!!.height)
        assertEquals(0.3f, image.bitmapHeight)

        // A line without its type, a size without its type and line spacing without the vertical flag.
        val partial = Bundle().apply {
            // Values are given here without the type fields that normally go with them.
            putFloat(Cue.FIELD_LINE, 0.4f); putFloat(Cue.FIELD_TEXT_SIZE, 0.1f); putInt(Cue.FIELD_LINE_SPACING, 5)
        }
        val cue = WebViewMessageHandler(15).apply(partial) as Cue
        // 0.4 is discarded because it has no line type, leaving DIMEN_UNSET.
        assertEquals(Cue.DIMEN_UNSET, cue.line)
        assertEquals(Cue.DIMEN_UNSET, cue.textSize)
        assertEquals(5, cue.lineSpacing)
        assertFalse(cue.vertical)
    }

    @Test
    fun smallMappersAndFactories() {
        // A key and value are joined as "key: value".
        assertEquals("lang: en", WebViewMessageHandler(7).apply(KeyValue("lang", "en")))
        val sample = Sample(1L, ByteArray(0))
        // Kind 9 passes its input through as the very same instance.
        assertSame(sample, WebViewMessageHandler(9).apply(sample))
        // Kind 11 pulls paddingLength, 4, out of a cue.
        assertEquals(4, WebViewMessageHandler(11).apply(CueBuilder().apply { paddingLength = 4 }.build()))
        // Kind 13 maps any input, even a String, to null.
        assertNull(WebViewMessageHandler(13).apply("anything"))
        // This one input becomes 0, while an ordinary 42 passes through unchanged.
        assertEquals(0L, WebViewMessageHandler(3).apply(TimedValue(-9223372036854775807L)))
        assertEquals(42L, WebViewMessageHandler(3).apply(TimedValue(42L)))

        // Kind 10 yields exactly one TrackExtractor, created with mode 16.
        val track = WebViewMessageHandler(10).createExtractors().single() as TrackExtractor
        assertEquals(16, track.mode)
        // Kind 2 yields a single FallbackExtractor instead.
        assertTrue(WebViewMessageHandler(2).createExtractors().single() is FallbackExtractor)

        // A real Activity context from Robolectric lets a plain View be built.
        val view = View(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertFalse(WebViewMessageHandler(0).test(view))
        val insets = WindowInsets(null)
        // Insets are returned as the same object, not consumed or copied.
        assertSame(insets, WebViewMessageHandler(0).onWindowInsets(view, insets))
        // The two-argument constructor serves as the EglThread's callback, and release must leave
        // the thread marked released.
        val thread = EglThread(WebViewMessageHandler(null, 0))
        thread.release()
        assertTrue(thread.isReleased)
    }
}
