/*
 * Gathers several unrelated callbacks in one class, where the constructor's kind value picks the
 * branch each overridden method runs. The apply method converts values: kind 16 packs a Cue into a
 * Bundle, with toSpanBundles flattening its styled spans, and kind 15 rebuilds a Cue from such a
 * Bundle through toCueBuilder, so the two form a round trip. onMessage reads arguments from a
 * message list, runs one step and answers through the given reply with a one-element list on
 * success or a three-element error list on failure. reply receives answers and passes error lists
 * or non-list replies to ErrorLogger.
 */
package webview.pigeon

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.util.Log
import android.view.View
import android.webkit.WebViewClient
import com.google.android.gms.internal.firebase_auth_api.vb
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugins.webviewflutter.AndroidWebKitError
import java.io.ByteArrayOutputStream
import java.util.Objects
import insets.ViewInsetsListener
import insets.WindowInsets
import transform.ResultTransformer
import provider.ExtractorProvider
import extractor.Extractor
import extractor.ExtractorsFactory
import mapping.Mapper
import org.webrtc.EglThread
import pairs.KeyValue
import track.Sample
import track.TrackExtractor
import util.Assertions
import util.UrlParser
import text.ColorSpan
import text.Cue
import text.CueBuilder
import text.ItalicSpan
import text.LinkSpan
import text.SpanUtil
import text.TagSpan
import fallback.FallbackExtractor
import errors.ErrorLogger
import media.Defaults
import media.TimedValue

/**
 * Shared implementation of several small callbacks; [kind] selects the behaviour.
 */
@Suppress("UNCHECKED_CAST")
class WebViewMessageHandler(
    @JvmField val kind: Int,
) :
    BasicMessageChannel.Reply<Any?>,
    BasicMessageChannel.MessageHandler<Any?>,
    ViewInsetsListener,
    ResultTransformer,
    EglThread.ReleaseMonitor,
    ExtractorProvider,
    ExtractorsFactory,
    Mapper {

    /**
     * This secondary constructor takes an extra first argument and discards it, so only kind
     * reaches the primary constructor.
     */
    constructor(outer: Any?, kind: Int) : this(kind)

    /**
     * Returns true only when the given view currently holds focus, whatever kind is.
     */
    override fun test(view: View): Boolean {
        return view.hasFocus()
    }

    /** releaseMonitor */
    override fun onRelease(eglThread: EglThread?): Boolean {
        // Hands the whole decision to EglThread and returns its answer unchanged, whatever kind
        // is.
        return EglThread.b(eglThread)
    }

    /** extractorsFactory */
    override fun createExtractors(): Array<Extractor?> {
        // Kind 10 yields a single TrackExtractor with the shared default flags, and every other
        // kind yields a single FallbackExtractor, so the array always has exactly one element.
        return when (kind) {
            10 -> arrayOf<Extractor?>(TrackExtractor(16, Defaults.EXTRACTOR_FLAGS))
            else -> arrayOf<Extractor?>(FallbackExtractor())
        }
    }

    /** insetsHandler */
    override fun onWindowInsets(v: View?, insets: WindowInsets?): WindowInsets? {
        // Returns the same insets object it received, null included, whatever kind is.
        return insets
    }

    /** Collects the known spans of [src] as bundles. */
    private fun toSpanBundles(src: Spanned): java.util.ArrayList<Bundle> {
        // Spans are grouped by class, not by position: all TagSpans, then ColorSpans, ItalicSpans
        // and LinkSpans. The type codes 1 to 4 must match the when in toCueBuilder.
        val spans: java.util.ArrayList<Bundle> = java.util.ArrayList()
        // toCueBuilder reads start, end, flags, type and an inner bundle back from each entry, so
        // the entries SpanUtil.toBundle builds here must carry those keys for the round trip to
        // work.
        for (span in src.getSpans(
            0, src.length,
            TagSpan::class.java
        )) {
            // TagSpan keeps its tag and value in an inner bundle, and toCueBuilder requires the
            // tag to be non-null when it rebuilds the span.
            val spanBundle = Bundle()
            spanBundle.putString(TagSpan.KEY_NAME, span.tag)
            spanBundle.putInt(TagSpan.KEY_VALUE, span.value)
            spans.add(
                SpanUtil.toBundle(
                    src, span,
                    1, spanBundle
                )
            )
        }
        for (span in src.getSpans(
            0, src.length,
            ColorSpan::class.java
        )) {
            val spanBundle = Bundle()
            // The span's own colour flags go in the inner bundle, separate from the outer
            // KEY_FLAGS value that toCueBuilder passes to setSpan, and the three values are read
            // back in the same order fg, bg, flags.
            spanBundle.putInt(ColorSpan.KEY_FG, span.foregroundColor)
            spanBundle.putInt(ColorSpan.KEY_BG, span.backgroundColor)
            spanBundle.putInt(ColorSpan.KEY_FLAGS, span.flags)
            spans.add(
                SpanUtil.toBundle(
                    src, span,
                    2, spanBundle
                )
            )
        }
        for (span in src.getSpans(
            0, src.length,
            ItalicSpan::class.java
        )) {
            // ItalicSpan carries no data, so it gets null as its inner bundle and toCueBuilder
            // builds it without reading one.
            spans.add(
                SpanUtil.toBundle(
                    src, span,
                    3, null
                )
            )
        }
        for (span in src.getSpans(
            0, src.length,
            LinkSpan::class.java
        )) {
            val spanBundle = Bundle()
            // Only the URL is kept, and toCueBuilder requires it to be non-null.
            spanBundle.putString(LinkSpan.KEY_URL, span.url)
            spans.add(
                SpanUtil.toBundle(
                    src, span,
                    4, spanBundle
                )
            )
        }
        // The list is empty when the text has none of the four span classes, and spans of any
        // other class are dropped.
        return spans
    }

    /** Restores a cue builder from its bundle form. */
    private fun toCueBuilder(src: Bundle): CueBuilder {
        // Fields missing from src keep the builder's own defaults, since the reads below are
        // guarded by null checks or containsKey, apart from the vertical flag.
        val builder: CueBuilder = CueBuilder()
        val text =
            src.getCharSequence(Cue.FIELD_TEXT)
        // Text and bitmap exclude each other: setting text clears the bitmap, and a bitmap found
        // later clears the text again, so a bundle holding both yields an image cue.
        if (text != null) {
            builder.text = text
            builder.bitmap = null
            val bundlesList =
                src.getParcelableArrayList<Bundle?>(
                    Cue.FIELD_SPANS
                )
            if (bundlesList != null) {
                // The spans are applied to a SpannableString copy of the plain text, which then
                // replaces that text on the builder.
                val spannedText =
                    SpannableString.valueOf(text)
                for (spanBundle in bundlesList) {
                    // A null entry in the list makes the non-null assertion throw, and start and
                    // end must lie within the text or setSpan rejects them.
                    val start =
                        spanBundle!!.getInt(SpanUtil.KEY_START)
                    val end = spanBundle.getInt(SpanUtil.KEY_END)
                    val flags =
                        spanBundle.getInt(SpanUtil.KEY_FLAGS)
                    // A missing type reads as -1, which matches no branch of the when, so that
                    // entry is skipped silently, and unknown codes are skipped the same way.
                    val type = spanBundle.getInt(
                        SpanUtil.KEY_TYPE,
                        -1
                    )
                    val bundle =
                        spanBundle.getBundle(SpanUtil.KEY_BUNDLE)
                    // Codes 1 to 4 mirror those written by toSpanBundles, and codes 1, 2 and 4
                    // throw if the inner bundle is missing; for example, type 3 with start 0 and
                    // end 5 puts an ItalicSpan over the first five characters.
                    when (type) {
                        1 -> spannedText
                            .setSpan(
                                TagSpan(
                                    Objects.requireNonNull<String?>(bundle!!.getString(TagSpan.KEY_NAME)),
                                    bundle
                                        .getInt(TagSpan.KEY_VALUE)
                                ), start, end,
                                flags
                            )

                        2 -> {
                            spannedText.setSpan(
                                ColorSpan(
                                    bundle!!.getInt(ColorSpan.KEY_FG),
                                    bundle
                                        .getInt(ColorSpan.KEY_BG),
                                    bundle
                                        .getInt(ColorSpan.KEY_FLAGS)
                                ), start, end, flags
                            )
                        }

                        3 -> spannedText
                            .setSpan(
                                ItalicSpan(),
                                start, end, flags
                            )

                        4 -> spannedText
                            .setSpan(
                                LinkSpan(
                                    Objects.requireNonNull<String?>(bundle!!.getString(LinkSpan.KEY_URL))
                                ), start, end, flags
                            )
                    }

                }
                // This replacement is reached only when a span list exists; otherwise the plain
                // text set above stays on the builder.
                builder.text = spannedText
                builder.bitmap = null
            }
        }
        // A missing alignment comes back as null and is skipped, so the builder keeps its default,
        // and the cast fails only if a different type is stored under the key.
        val textAlignment = src.getSerializable(
            Cue.FIELD_TEXT_ALIGNMENT
        ) as Layout.Alignment?
        if (textAlignment != null) {
            builder.textAlignment = textAlignment
        }
        val multiRowAlignment = src.getSerializable(
            Cue.FIELD_MULTI_ROW_ALIGNMENT
        ) as Layout.Alignment?
        if (multiRowAlignment != null) {
            builder.multiRowAlignment = multiRowAlignment
        }
        // A stored Bitmap object takes precedence, and only when there is none are the compressed
        // bytes written by apply kind 16 decoded.
        val bitmap =
            src.getParcelable<Bitmap>(Cue.FIELD_BITMAP)
        if (bitmap != null) {
            builder.bitmap = bitmap
            builder.text = null
        } else {
            val bytes: ByteArray? =
                src.getByteArray(Cue.FIELD_BITMAP_BYTES)
            if (bytes != null) {
                // decodeByteArray returns null for bytes it cannot decode, and in that case the
                // cue ends up with neither a bitmap nor text.
                builder.bitmap =
                    BitmapFactory.decodeByteArray(
                        bytes, 0,
                        bytes.size
                    )
                builder.text = null
            }
        }
        // Line and line type are applied only as a pair, so a bundle holding just one of them
        // leaves both at the builder's defaults.
        if (src.containsKey(Cue.FIELD_LINE) && src.containsKey(
                Cue.FIELD_LINE_TYPE
            )
        ) {
            val line = src.getFloat(Cue.FIELD_LINE)
            val lineType = src.getInt(Cue.FIELD_LINE_TYPE)
            builder.line = line
            builder.lineType = lineType
        }
        // Anchor, position and size fields are each applied whenever their own key exists,
        // independently of one another.
        if (src.containsKey(Cue.FIELD_LINE_ANCHOR)) {
            builder.lineAnchor =
                src.getInt(
                    Cue.FIELD_LINE_ANCHOR
                )
        }
        if (src.containsKey(Cue.FIELD_POSITION)) {
            builder.position =
                src.getFloat(
                    Cue.FIELD_POSITION
                )
        }
        if (src.containsKey(Cue.FIELD_POSITION_ANCHOR)) {
            builder.positionAnchor =
                src.getInt(
                    Cue.FIELD_POSITION_ANCHOR
                )
        }
        // Text size follows the same rule as line: both the size and the size type must be
        // present.
        if (src.containsKey(Cue.FIELD_TEXT_SIZE) && src.containsKey(
                Cue.FIELD_TEXT_SIZE_TYPE
            )
        ) {
            val textSize = src.getFloat(Cue.FIELD_TEXT_SIZE)
            val textSizeType = src.getInt(Cue.FIELD_TEXT_SIZE_TYPE)
            builder.textSize = textSize
            builder.textSizeType = textSizeType
        }
        if (src.containsKey(Cue.FIELD_SIZE)) {
            builder.size =
                src.getFloat(Cue.FIELD_SIZE)
        }
        if (src.containsKey(Cue.FIELD_BITMAP_HEIGHT)) {
            builder.bitmapHeight =
                src.getFloat(Cue.FIELD_BITMAP_HEIGHT)
        }
        if (src.containsKey(Cue.FIELD_LINE_SPACING)) {
            builder.lineSpacing =
                src.getInt(
                    Cue.FIELD_LINE_SPACING
                )
            builder.vertical = true
        }
        if (!src.getBoolean(Cue.FIELD_IS_VERTICAL, false)) {
            builder.vertical = false
        }
        if (src.containsKey(Cue.FIELD_PADDING_TYPE)) {
            builder.paddingType =
                src.getInt(
                    Cue.FIELD_PADDING_TYPE
                )
        }
        if (src.containsKey(Cue.FIELD_PADDING_FRACTION)) {
            builder.paddingFraction =
                src.getFloat(
                    Cue.FIELD_PADDING_FRACTION
                )
        }
        if (src.containsKey(Cue.FIELD_PADDING_LENGTH)) {
            builder.paddingLength =
                src.getInt(
                    Cue.FIELD_PADDING_LENGTH
                )
        }
        // apply kind 15 calls build on the builder returned here.
        return builder
    }

    /**
     * Each kind is a separate conversion; a src of the wrong type for its kind fails with
     * ClassCastException, and any kind not listed falls through to the TimedValue branch.
     */
    override fun apply(src: Any?): Any? {
        return when (kind) {
            // Formats a pair as key, colon, space, value; for example, key "a" with value 1 gives
            // "a: 1".
            7 -> "${(src as KeyValue).key}: ${src.value}"
            // Returns the same object after the cast confirms it is a Sample.
            9 -> src as Sample
            11 -> (src as Cue).paddingLength
            // Returns null whatever src is, without any cast.
            13 -> null
            // The inverse of kind 16: rebuilds a Cue from the bundle that kind produces.
            15 -> toCueBuilder(src as Bundle).build()
            16 -> {
                val bundle: Bundle = Bundle()
                // The text is stored only when it is non-null, and text without spans is kept as a
                // plain CharSequence.
                val cue: Cue = src as Cue
                val image: Bitmap? = cue.bitmap
                val text: CharSequence? = cue.text
                if (text != null) {
                    bundle.putCharSequence(
                        Cue.FIELD_TEXT,
                        text
                    )
                    // Only Spanned text can carry spans, so a plain String skips the span list
                    // entirely.
                    if (text is Spanned) {
                        val spanBundles: java.util.ArrayList<Bundle> =
                            toSpanBundles(text)
                        // An empty span list is left out, so toCueBuilder finds null and keeps the
                        // plain text.
                        if (!spanBundles.isEmpty()) {
                            bundle.putParcelableArrayList(
                                Cue.FIELD_SPANS,
                                spanBundles
                            )
                        }
                    }
                }
                // A null alignment is stored as null, and toCueBuilder then skips it and keeps the
                // default.
                bundle.putSerializable(
                    Cue.FIELD_TEXT_ALIGNMENT,
                    cue.textAlignment
                )
                bundle.putSerializable(
                    Cue.FIELD_MULTI_ROW_ALIGNMENT,
                    cue.multiRowAlignment
                )
                // Line and line type are always written together, so a round trip through
                // toCueBuilder restores both.
                bundle.putFloat(Cue.FIELD_LINE, cue.line)
                bundle.putInt(Cue.FIELD_LINE_TYPE, cue.lineType)
                // These fields are written unconditionally, so every containsKey check in
                // toCueBuilder passes for a bundle made here, and the values come from the cue
                // rather than from builder defaults.
                bundle.putInt(
                    Cue.FIELD_LINE_ANCHOR,
                    cue.lineAnchor
                )
                bundle.putFloat(
                    Cue.FIELD_POSITION,
                    cue.position
                )
                bundle.putInt(
                    Cue.FIELD_POSITION_ANCHOR,
                    cue.positionAnchor
                )
                // Text size type and text size are both written, which meets toCueBuilder's rule
                // that it applies them only as a pair.
                bundle.putInt(
                    Cue.FIELD_TEXT_SIZE_TYPE,
                    cue.textSizeType
                )
                bundle.putFloat(
                    Cue.FIELD_TEXT_SIZE,
                    cue.textSize
                )
                bundle.putFloat(
                    Cue.FIELD_SIZE,
                    cue.size
                )
                bundle.putFloat(
                    Cue.FIELD_BITMAP_HEIGHT,
                    cue.bitmapHeight
                )
                bundle.putBoolean(
                    Cue.FIELD_IS_VERTICAL,
                    cue.vertical
                )
                bundle.putInt(
                    Cue.FIELD_LINE_SPACING,
                    cue.lineSpacing
                )
                bundle.putInt(
                    Cue.FIELD_PADDING_TYPE,
                    cue.paddingType
                )
                bundle.putFloat(
                    Cue.FIELD_PADDING_FRACTION,
                    cue.paddingFraction
                )
                bundle.putInt(
                    Cue.FIELD_PADDING_LENGTH,
                    cue.paddingLength
                )
                // PNG is lossless, so the quality argument 0 has no effect. toCueBuilder decodes
                // these bytes with BitmapFactory.
                if (image != null) {
                    // Only the byte form is written, never FIELD_BITMAP, so toCueBuilder takes its
                    // decoding branch for cues packed here.
                    val out =
                        ByteArrayOutputStream()
                    Assertions.check(
                        image.compress(
                            Bitmap.CompressFormat.PNG,
                            0, out
                        )
                    )
                    bundle.putByteArray(
                        Cue.FIELD_BITMAP_BYTES,
                        out.toByteArray()
                    )
                }
                bundle
            }

            else -> {
                val time = (src as TimedValue).time
                // An unset time counts as zero.
                if (time == -9223372036854775807L) 0L else time
            }
        }
    }

    /**
     * The arguments are cast before each try block, so only failures inside the try become error
     * replies; each branch ends with a single call to reply.
     */
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        when (kind) {
            1 -> {
                // Kind 1 takes a WebViewClient at position 0 and a Boolean at position 1 of the
                // argument list.
                val clientArg = (message as List<Any?>)[0] as WebViewClient
                val returnValueArg = message[1] as Boolean
                var wrapped: List<Any?>
                try {
                    // Only a FlutterWebViewClient has this value to set; any other client reaches
                    // the catch as an IllegalStateException and produces a three-element error
                    // reply.
                    if (clientArg !is FlutterWebViewClient) {
                        throw IllegalStateException(
                            "This WebViewClient doesn't support setting the returnValueForShouldOverrideUrlLoading."
                        )
                    }
                    clientArg.returnValueForShouldOverrideUrlLoading = returnValueArg
                    // A single null element marks success with no result value.
                    wrapped = listOf(null)
                } catch (exception: Throwable) {
                    // An AndroidWebKitError is unpacked into its three fields as they stand; any
                    // other Throwable becomes its simple class name, its toString and a string
                    // holding the cause and stack trace.
                    if (exception is AndroidWebKitError) {
                        wrapped =
                            listOf(exception.a, exception.b, exception.c)
                    } else {
                        wrapped = listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(
                                exception
                            )
                        )
                    }
                }
                reply.reply(wrapped)
            }

            else -> {
                // Other kinds take one URL string and reply with the parsed result in a
                // one-element list, and a parse failure becomes the same three-element error form
                // as kind 1.
                val url = (message as List<Any?>)[0] as String
                var wrapped: List<Any?>
                try {
                    wrapped =
                        listOf(UrlParser.parse(url))
                } catch (exception: Throwable) {
                    if (exception is AndroidWebKitError) {
                        wrapped =
                            listOf(exception.a, exception.b, exception.c)
                    } else {
                        wrapped = listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(
                                exception
                            )
                        )
                    }
                }
                reply.reply(wrapped)
            }
        }
    }

    /**
     * Only lists longer than one element count as errors, read as two strings and an optional
     * third, while a one-element list is a success and is ignored; any non-list reply, null
     * included, is logged as a channel error.
     */
    override fun reply(reply: Any?) {
        if (reply is List<*>) {
            if (reply.size > 1) {
                ErrorLogger.log(
                    AndroidWebKitError(
                        reply[0] as String,
                        reply[1] as String,
                        reply[2] as String?
                    )
                )
            }
        } else {
            // The fixed message names the doUpdateVisitedHistory channel, whichever call produced
            // the reply.
            ErrorLogger.log(vb.w(
                "channel-error",
                "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory'.",
                ""
            ))
        }
    }
}
