/*
 * Keeps a lazily started worker thread in a holder and forwards look loading from bytes, a file or
 * a stream to LookReader. It also builds a StreamConfig directly from its three settings. A holder
 * is filled by ensureHandlerThread and emptied by quit, and the pair can repeat.
 */
package app.gfx.loader

import android.content.Context
import app.effects.FaceMeshUtils
import java.io.File
import java.io.InputStream
import android.os.Handler
import android.os.HandlerThread
import stream.Privacy
import stream.Resolution
import stream.StreamConfig
import stream.StreamDefaults

/** A worker thread with its handler, started on demand. */
class HandlerThreadHolder {
    var handler: Handler? = null
    var thread: HandlerThread? = null

    fun quit() {
        // Pending messages are removed first, so quitSafely stops the looper without running them.
        handler?.removeCallbacksAndMessages(null)
        thread?.quitSafely()
        // Clearing both fields lets ensureHandlerThread start a fresh thread later.
        thread = null
        handler = null
    }
}

object GfxLoader {
    /** Starts [holder]'s thread and handler unless running; false when the thread can't be had. */
    @JvmStatic
    fun ensureHandlerThread(holder: HandlerThreadHolder, name: String): Boolean {
        // A holder that already has a thread is returned as running; its handler is not checked.
        if (holder.thread != null) return true
        return try {
            val thread = HandlerThread(name).apply { start() }
            holder.thread = thread
            holder.handler = Handler(thread.looper)
            true
        } catch (e: Throwable) {
            holder.thread = null
            holder.handler = null
            false
        }
    }

    fun createStreamConfig(privacy: Privacy, resolution: Resolution, useCase: StreamDefaults): StreamConfig =
        StreamConfig(privacy, resolution, useCase)

    /** A look document (.gfx) as a ModelPayload, or a CodedError with the validator's code. */
    fun loadFromBytes(context: Context, bytes: ByteArray): FaceMeshUtils = LookReader.fromBytes(context, bytes)

    fun loadFromFile(context: Context, file: File): FaceMeshUtils = LookReader.fromFile(context, file)

    fun loadFromStream(context: Context, input: InputStream): FaceMeshUtils = LookReader.fromStream(context, input)
}
