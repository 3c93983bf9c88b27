/*
 * Starts MainActivity under Robolectric and takes Dart's place on the engine's DartExecutor.
 * Outgoing plugin messages are decoded and recorded in sent. call encodes a method call,
 * dispatches it as if it came from Dart, and pumps the main looper until the reply arrives.
 */
package com.gcparty.app

import android.os.Looper
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** Test helper: the started app with the Dart side played by the test. */
class AppHost(val activity: MainActivity) {
    /**
     * One decoded answer to call: a success value, a Flutter error, or a null reply, which a
     * method channel gives for an unknown method.
     */
    sealed class Reply {
        data class Success(val value: Any?) : Reply()
        data class Error(val code: String, val message: String?, val details: Any?) : Reply()
        object NotImplemented : Reply()
    }

    /** Messages plugins sent toward Dart: (channel, decoded method call or event envelope). */
    val sent = CopyOnWriteArrayList<Pair<String, Any?>>()
    val messenger = activity.flutterEngine.dartExecutor

    init {
        // Every message toward Dart is recorded and then given a null reply, so a plugin waiting
        // on its reply callback still gets it.
        messenger.setDartSide { channel, message, reply ->
            sent += channel to message?.let { decodeOutgoing(it) }
            reply?.reply(null)
        }
    }

    /** Sends a call as Dart would and runs the main looper until it is answered or [timeoutMs] passes. */
    fun call(channel: String, method: String, args: Any? = null, timeoutMs: Long = 10_000): Reply? {
        var answer: Reply? = null
        messenger.dispatchFromDart(channel, CODEC.encodeMethodCall(MethodCall(method, args))) { reply ->
            answer = if (reply == null) Reply.NotImplemented else try {
                // decodeEnvelope reads from the current position, so the buffer is rewound first;
                // an error envelope throws FlutterException, which becomes Reply.Error.
                reply.rewind()
                Reply.Success(CODEC.decodeEnvelope(reply))
            } catch (e: FlutterException) {
                Reply.Error(e.code, e.message, e.details)
            }
        }
        idleUntil(timeoutMs) { answer != null }
        return answer
    }

    /** Runs the main looper until [done] holds or the time is up. */
    fun idleUntil(timeoutMs: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        // A final idle runs the tasks posted by the step that satisfied done, or those left over
        // when time ran out.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun decodeOutgoing(message: java.nio.ByteBuffer): Any? = try {
        // The message is first tried as a method call; an event envelope fails that decode, and
        // the buffer is rewound because the failed attempt moved its position.
        CODEC.decodeMethodCall(message).let { it.method to it.arguments }
    } catch (e: RuntimeException) {
        message.rewind()
        try { CODEC.decodeEnvelope(message) } catch (e: FlutterException) { Reply.Error(e.code, e.message, e.details) }
    }

    companion object {
        val CODEC: StandardMethodCodec = StandardMethodCodec.INSTANCE

        fun start(): AppHost = AppHost(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }
}
