/*
 * Records paired audio blocks from the capture hooks into two mono 16-bit WAV files, one holding
 * each block before processing and one after. onPre copies float samples into a block taken from a
 * fixed pool and parks it in pending. The next onPost fills the block's post side and queues it. A
 * background writer started by start drains the queue, converts each side to little-endian PCM,
 * hands the block back to the pool and rewrites both headers as the data grows. The active flag
 * gates the hooks and ends the writer, and blocks that cannot be pooled or queued are counted in
 * dropped.
 */
package com.weldelix.gravix_cloud.rtc

import android.content.Context
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/** Writes paired pre/post capture blocks to two mono 16-bit WAV files; gated by a system property. */
object GxCaptureDump {
    private const val TAG = "GravixNS"
    /**
     * Caps the samples per block: onPre ignores larger callbacks, and the writer's byte buffer is
     * sized for this many 16-bit samples.
     */
    private const val MAX_FRAMES = 480
    private const val MAX_SECONDS = 300
    /**
     * Capacity of both the pool and the queue; start puts this many blocks into the pool only when
     * the pool is empty.
     */
    private const val MAX_QUEUED = 400

    /**
     * n is the number of valid samples in pre and post; hasPost marks that onPost has filled the
     * post side.
     */
    class Block(val pre: FloatArray = FloatArray(MAX_FRAMES), val post: FloatArray = FloatArray(MAX_FRAMES)) {
        var n = 0
        var hasPost = false
    }

    private val pool = ArrayBlockingQueue<Block>(MAX_QUEUED)
    private val queue = ArrayBlockingQueue<Block>(MAX_QUEUED)
    /**
     * Holds the block between onPre and the next onPost; onPost does nothing while it is null.
     */
    @Volatile private var pending: Block? = null
    @Volatile private var active = false
    @Volatile private var dropped = 0
    private var writer: Thread? = null

    /** True when the system property `debug.gravix.capdump` is "1". */
    fun enabled(): Boolean = runCatching {
        (Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            .invoke(null, "debug.gravix.capdump") as String) == "1"
    }.getOrDefault(false)

    /** Audio-thread hook: copies the unprocessed frames into a pooled block paired with the next onPost. */
    fun onPre(buffer: ByteBuffer, numFrames: Int) {
        // Before start or after the writer ends, active is false, so nothing is copied.
        if (!active || numFrames > MAX_FRAMES) return
        // When every block is queued or held by the writer, this frame is skipped and counted in
        // dropped.
        val b = pool.poll() ?: run { dropped++; return }
        // duplicate keeps the caller's buffer position and byte order untouched; getFloat(i * 4)
        // reads sample i by absolute byte offset.
        val f = buffer.duplicate().order(ByteOrder.nativeOrder())
        for (i in 0 until numFrames) b.pre[i] = f.getFloat(i * 4)
        b.n = numFrames; b.hasPost = false
        pending = b
    }

    /** Audio-thread hook: post = processed buffer if processed, else a copy of pre. */
    fun onPost(buffer: ByteBuffer, numFrames: Int, processed: Boolean) {
        val b = pending ?: return
        pending = null
        if (processed) {
            val f = buffer.duplicate().order(ByteOrder.nativeOrder())
            for (i in 0 until numFrames) b.post[i] = f.getFloat(i * 4)
        } else {
            // An unprocessed frame is mirrored from pre, so both files keep the same length and
            // stay sample-aligned.
            System.arraycopy(b.pre, 0, b.post, 0, numFrames)
        }
        b.hasPost = true
        // On a full queue the block goes straight back to the pool and the frame is missing from
        // both files.
        if (!queue.offer(b)) { dropped++; pool.offer(b) }
    }

    /** Start a capture session; writing stops after [MAX_SECONDS] seconds of audio. */
    @Synchronized
    fun start(ctx: Context?, rate: Int) {
        // Ignored while a session is active, without a context, or when the debug property is not
        // "1".
        if (active || ctx == null || rate <= 0 || !enabled()) return
        val dir = File(ctx.getExternalFilesDir(null), "gxdump").apply { mkdirs() }
        // Both files share one timestamp, so each pre file can be matched with its post file.
        val ts = SimpleDateFormat("HHmmss", Locale.US).format(Date())
        val pre = File(dir, "cap-$ts-pre.wav")
        val post = File(dir, "cap-$ts-post.wav")
        if (pool.isEmpty()) repeat(MAX_QUEUED) { pool.offer(Block()) }
        queue.clear(); dropped = 0
        // Set before the writer starts so that writeLoop's loop condition holds from the start.
        active = true
        writer = Thread({ writeLoop(pre, post, rate) }, "GravixCapDump").apply { start() }
    }

    /**
     * Builds a 44-byte PCM mono 16-bit header with byte rate sampleRate * 2 and block align 2. For
     * example, 48000 Hz and 48000 frames give a data size of 96000 and a RIFF size of 96036.
     */
    private fun header(sampleRate: Int, frames: Long): ByteArray {
        val dataLen = frames * 2
        val bb = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        bb.put("RIFF".toByteArray()); bb.putInt((36 + dataLen).toInt()); bb.put("WAVE".toByteArray())
        bb.put("fmt ".toByteArray()); bb.putInt(16); bb.putShort(1); bb.putShort(1)   // PCM mono
        bb.putInt(sampleRate); bb.putInt(sampleRate * 2); bb.putShort(2); bb.putShort(16)
        bb.put("data".toByteArray()); bb.putInt(dataLen.toInt())
        return bb.array()
    }

    private fun patch(raf: RandomAccessFile, sampleRate: Int, frames: Long) {
        val end = raf.filePointer
        // Rewrites the header in place, then returns to the end so later writes keep appending.
        raf.seek(0); raf.write(header(sampleRate, frames)); raf.seek(end)
    }

    private fun writeLoop(pre: File, post: File, sampleRate: Int) {
        // Session cap in samples; at 48000 Hz this is 14,400,000.
        val maxFrames = sampleRate * MAX_SECONDS.toLong()
        val pcmBuf = ByteArray(MAX_FRAMES * 2)
        try {
            RandomAccessFile(pre, "rw").use { preOut ->
                RandomAccessFile(post, "rw").use { postOut ->
                    preOut.setLength(0); postOut.setLength(0)
                    // Zero-length placeholder headers; patch fills in the real sizes later.
                    preOut.write(header(sampleRate, 0)); postOut.write(header(sampleRate, 0))
                    var frames = 0L
                    while (active && frames < maxFrames) {
                        // The timeout lets the loop recheck active every 200 ms even when no audio
                        // arrives.
                        val b = queue.poll(200, TimeUnit.MILLISECONDS) ?: continue
                        // pcmBuf is shared, so pre is written before post overwrites it.
                        preOut.write(pcmBuf, 0, pcm(b.pre, b.n, pcmBuf))
                        postOut.write(pcmBuf, 0, pcm(b.post, b.n, pcmBuf))
                        frames += b.n; pool.offer(b)
                        // Refresh the headers about once per second of audio.
                        if (frames % sampleRate < b.n) { patch(preOut, sampleRate, frames); patch(postOut, sampleRate, frames) }
                    }
                    patch(preOut, sampleRate, frames); patch(postOut, sampleRate, frames)
                }
            }
        } catch (t: Throwable) {
            Log.w("GxCaptureDump", "capture dump stopped: $t")
        } finally {
            // Runs on every exit, so the hooks stop copying and a later start can begin a new
            // session.
            active = false
        }
    }

    /**
     * Truncates each float to an int and clamps it to 16 bits, then writes it low byte first.
     * 40000.0 becomes 32767 (FF 7F) and -1.0 becomes FF FF. The return value is the byte count, n
     * * 2.
     */
    private fun pcm(src: FloatArray, n: Int, out: ByteArray): Int {
        var o = 0
        for (i in 0 until n) {
            val s = src[i].toInt().coerceIn(-32768, 32767)
            out[o++] = (s and 0xFF).toByte(); out[o++] = ((s shr 8) and 0xFF).toByte()
        }
        return o
    }
}
