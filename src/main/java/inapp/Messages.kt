/*
 * Defines the alternative-billing messages sent to the Dart side and the codec that frames them.
 * Each message is written as its own type byte followed by its field list, and reading rebuilds it
 * from that list in the same order. PurchaseCallbacks shares one lazily built codec, and
 * ReplyHandler turns the Dart answer into a Result.
 */
package inapp

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** A product's kind, sent as its index. */
enum class ProductKind { INAPP, SUBS }

/** One product of an alternative-billing choice, as sent to Dart. */
data class ChoiceProductData(val id: String, val offerToken: String?, val type: ProductKind) {
    /**
     * This field order is the wire order readValueOfType reads back: id, offerToken, type.
     */
    fun toList(): List<Any?> = listOf(id, offerToken, type)
}

/** A user's alternative-billing choice, as sent to Dart. */
data class ChoiceDetailsData(val originalId: String?, val token: String, val products: List<ChoiceProductData>) {
    /**
     * products go out as a list in which each ChoiceProductData is written with its own tag.
     */
    fun toList(): List<Any?> = listOf(originalId, token, products)
}

/** An error a Dart-side answer reported, or a failed channel. */
class FlutterError(val code: String, override val message: String? = null, val details: Any? = null) : Throwable()

/** Calls toward the Dart side of in_app_purchase, on [binaryMessenger]. */
class PurchaseCallbacks(val binaryMessenger: BinaryMessenger) {
    companion object {
        @JvmField
        val codec: Lazy<MessageCodec<Any?>> = lazy { PurchaseMessageCodec() }
    }
}

/** The standard codec plus the purchase messages, each as a type byte and its field list. */
class PurchaseMessageCodec : StandardMessageCodec() {
    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        // ProductKind goes out as tag 129 followed by its ordinal, so SUBS is written as 1.
        when (value) {
            is ProductKind -> { stream.write(129); writeValue(stream, value.ordinal) }
            is ChoiceProductData -> { stream.write(130); writeValue(stream, value.toList()) }
            is ChoiceDetailsData -> { stream.write(131); writeValue(stream, value.toList()) }
            else -> super.writeValue(stream, value)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type.toInt() and 0xff) {
        // The ordinal maps back to its constant, and an index outside the entries throws.
        129 -> ProductKind.entries[(readValue(buffer) as Number).toInt()]
        // it[0] must be a String and it[1] may be null. A mismatched type throws
        // ClassCastException.
        130 -> (readValue(buffer) as List<Any?>).let { ChoiceProductData(it[0] as String, it[1] as String?, it[2] as ProductKind) }
        131 -> (readValue(buffer) as List<Any?>).let {
            ChoiceDetailsData(it[0] as String?, it[1] as String, it[2] as List<ChoiceProductData>)
        }
        else -> super.readValueOfType(type, buffer)
    }
}

/**
 * The Dart side's answer to a message sent on [channelName]: a list with one entry is success, three are an
 * error; anything else means the channel is not there.
 */
class ReplyHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val channelName: String,
    val kind: Int
) : BasicMessageChannel.Reply<Any?> {
    override fun reply(reply: Any?) {
        if (reply is List<*>) {
            // An error list carries code, message and details in that order, for example ["bad",
            // "msg", null].
            if (reply.size > 1) {
                callback(Result.failure(FlutterError(reply[0] as String, reply[1] as String?, reply[2])))
            } else {
                // A one-entry list counts as success, and so does an empty one.
                callback(Result.success(Unit))
            }
        } else {
            // A null or non-list reply becomes "channel-error", naming the channel.
            callback(Result.failure(FlutterError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")))
        }
    }
}
