/*
 * Checks the music mixer by loading a synthetic PCM file through the app's music channel and then
 * feeding MusicMixerEngine the buffers of simulated capture cycles. Each test reads back the
 * samples the engine wrote into those buffers. Because the record buffer is always zeroed first,
 * any nonzero sample must come from the music. MusicMixerEngine is a single object shared by every
 * test, so load resets the router's effect flag. Tests that change the gains or the Fx hook put
 * them back afterwards. A test must call play before its cycles carry any music.
 */
package com.weldelix.gravix_cloud.music

import com.gcparty.app.AppHost
import com.gcparty.app.AppHost.Reply
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The mixer through the started app, with synthetic 48 kHz mono PCM: music 1000, voice 0. */
@RunWith(RobolectricTestRunner::class)
class MusicMixerTest {
    /**
     * A new host is started before every test by load.
     */
    private lateinit var host: AppHost
    private val engine = MusicMixerEngine
    /**
     * 960 bytes hold 480 16-bit samples, one 10 ms frame at 48 kHz mono.
     */
    private val pre = ByteBuffer.allocateDirect(960).order(ByteOrder.nativeOrder())
    /**
     * 1920 bytes hold the same 480 samples as 32-bit floats.
     */
    private val post = ByteBuffer.allocateDirect(1920).order(ByteOrder.nativeOrder())

    /**
     * Any reply other than Success fails the test with a ClassCastException here.
     */
    private fun call(method: String, args: Map<String, Any?>? = null): Any? =
        (host.call(CH, method, args) as Reply.Success).value

    @Before
    fun load() {
        host = AppHost.start()
        // Starts every test on the route without an effect, whatever an earlier test left on the
        // shared engine.
        engine.router.effectWanted = false
        val file = File.createTempFile("music", ".pcm")
        // 48000 samples/s × 2 s × 2 bytes = 192000 bytes of 16-bit little-endian mono.
        val bytes = ByteBuffer.allocate(48000 * 2 * 2).order(ByteOrder.LITTLE_ENDIAN)
        while (bytes.hasRemaining()) bytes.putShort(1000)
        file.writeBytes(bytes.array())
        val r = call("load", mapOf("path" to file.path, "sampleRate" to 48000, "channels" to 1)) as Map<*, *>
        // 192000 bytes / 2 bytes per sample / 48000 Hz gives 2 s, reported as 2000 ms.
        assertEquals(2000L, r["durationMs"])
    }

    /** One 10 ms capture cycle: the record buffer, then (optionally) the post-processed frame. */
    private fun cycle(withPost: Boolean) {
        // Zeroing the voice before each cycle keeps any music left from the previous cycle out of
        // the next reading.
        for (i in 0 until 480) pre.putShort(i * 2, 0)
        engine.onBuffer(pre, 2, 1, 48000, 960, System.nanoTime())
        if (withPost) {
            for (i in 0 until 480) post.putFloat(i * 4, 0f)
            engine.onPostProcess(post, 480, 1)
        }
    }

    /**
     * State changes land asynchronously, so this idles the host until the state matches, giving up
     * after 3000 ms.
     */
    private fun waitState(s: String) = host.idleUntil(3000) { engine.state() == s }

    @Test
    fun playMixesFadedMusicIntoTheCaptureOnPre() {
        // Subscribing first is what lets the state event reach host.sent.
        host.call(EVENTS, "listen")
        assertEquals(true, call("play"))
        // One cycle covers only 10 ms of the fade, so byte 958, the frame's last sample, is still
        // far below the full 1000.
        cycle(false)
        // The envelope fades in over 200 ms.
        assertTrue(pre.getShort(958) in 1..100)
        // 25 more cycles add 250 ms, which is past the 200 ms fade, so the first sample carries
        // the full level.
        repeat(25) { cycle(false) }
        assertEquals(1000.toShort(), pre.getShort(0))
        host.idleUntil(2000) { host.sent.any { it.first == EVENTS } }
        assertEquals(mapOf("event" to "state", "state" to "playing"), host.sent.first { it.first == EVENTS }.second)
        assertTrue((call("describe") as String).startsWith("route=PRE"))
    }

    @Test
    fun pauseFadesOutThenResumes() {
        call("play")
        repeat(25) { cycle(false) }
        call("pause")
        // 250 ms of cycles give the fade-out time to finish before the paused state is awaited.
        repeat(25) { cycle(false) }
        waitState("paused")
        // One more cycle after pausing shows that no music is mixed in.
        cycle(false)
        assertEquals(0.toShort(), pre.getShort(0))
        call("play")
        repeat(25) { cycle(false) }
        assertEquals(1000.toShort(), pre.getShort(0))
        call("stop")
        repeat(25) { cycle(false) }
        waitState("idle")
        assertEquals("idle", call("state"))
    }

    @Test
    fun anEffectMovesTheMusicToThePostRouteAndBack() {
        val bypass = mutableListOf<Boolean>()
        // Keeps the real hook so the finally block can restore it on the shared engine.
        val fx = engine.router.fx
        engine.router.fx = object : MusicCaptureRouter.Fx { override fun setMusicBypass(on: Boolean) { bypass += on } }
        try {
            // A zero delay keeps the bypass hold at 20 ms, which is two frames.
            call("setDelay", mapOf("samples" to 0))
            call("play")
            // Post frames are processed too, because the music has to land in them once the route
            // moves.
            repeat(25) { cycle(true) }
            engine.router.effectWanted = true
            // 40 cycles (400 ms) give the route switch and the hold time to complete.
            repeat(40) { cycle(true) }
            // Voice alone in the capture, music added after the effect.
            assertEquals(0.toShort(), pre.getShort(0))
            assertEquals(1000f, post.getFloat(0), 0f)
            assertTrue(engine.router.describe().startsWith("route=POST"))
            // Bypass lifted once the hold (20 ms + 0 delay = 2 frames) ran out.
            assertEquals(false, bypass.last())
            engine.router.effectWanted = false
            repeat(40) { cycle(true) }
            assertEquals(1000.toShort(), pre.getShort(0))
            assertEquals(0f, post.getFloat(0), 0f)
            assertEquals(true, bypass.last())
            // At least two switches are counted: one to POST and one back to PRE.
            assertTrue(engine.router.switches >= 2)
        } finally {
            engine.router.fx = fx
        }
    }

    @Test
    fun monitorPlaysTheMusicLocallyWhileOn() {
        // Reads the private monitorPlayer field on every call, so each check sees its current
        // value.
        val player = { MusicMixerEngine::class.java.getDeclaredField("monitorPlayer").apply { isAccessible = true }.get(engine) }
        call("setMonitor", mapOf("on" to true))
        call("play")
        cycle(false)
        assertNotNull(player())
        call("setMonitor", mapOf("on" to false))
        // Releasing the player happens asynchronously, so this waits up to 2000 ms.
        host.idleUntil(2000) { player() == null }
        assertNull(player())
    }

    @Test
    fun gainsScaleVoiceAndMusic() {
        call("setGains", mapOf("mic" to 0.5, "music" to 2))
        call("play")
        repeat(25) { cycle(false) }
        // Voice 400 × mic gain 0.5 gives 200, and music 1000 × 2 gives 2000, so the expected sum
        // is 2200.
        for (i in 0 until 480) pre.putShort(i * 2, 400)
        engine.onBuffer(pre, 2, 1, 48000, 960, System.nanoTime())
        assertEquals((200 + 2000).toShort(), pre.getShort(0))
        // Puts the gains back to unity because the engine outlives this test.
        call("setGains", mapOf("mic" to 1, "music" to 1))
    }

    private companion object {
        const val CH = "com.weldelix.gravix_rtc/music"
        const val EVENTS = "com.weldelix.gravix_rtc/music_events"
    }
}
