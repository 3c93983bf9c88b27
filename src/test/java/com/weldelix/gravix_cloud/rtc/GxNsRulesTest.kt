/*
 * Runs with no Android runtime. The policy objects are called with literal inputs. The native
 * engine is driven through a GxNsNative handle, and its state is read back by index from int
 * arrays filled by nativeStatus and nativeStats. Engine numbers follow the fallback cases: 0 is
 * off, 1 is rnnoise, 2 is studio.
 */
package com.weldelix.gravix_cloud.rtc

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The NS policy rules and the Kotlin engine's gain stages, on plain values. */
class GxNsRulesTest {
    /**
     * Defaults describe a calm device on speaker with both fallbacks allowed, so each case changes
     * one input. When nothing forces a change, "mode_x" is the reason returned.
     */
    private fun decide(requested: Int, watchdog: Boolean = false, hot: Boolean = false, saver: Boolean = false,
                       preferHeadset: Boolean = false, route: String = "speaker", thermalFallback: Boolean = true,
                       saverFallback: Boolean = true, slow: Boolean = false, suppress: Boolean = false) =
        GxNsFallback.decide(requested, "mode_x", watchdog, hot, saver, preferHeadset, route, thermalFallback,
            saverFallback, slow, suppress)

    @Test
    fun fallbackTakesStudioDownToRnnoiseWithItsReason() {
        // No studio runtime here: a plain studio request runs as rnnoise.
        assertEquals(GxNsFallback.Decision(1, "studio_unavailable"), decide(2))
        // Watchdog, heat, saver, slowness and suppression each take studio down to rnnoise with
        // their own reason.
        assertEquals("watchdog", decide(2, watchdog = true).reason)
        assertEquals(GxNsFallback.Decision(1, "thermal"), decide(2, hot = true))
        // When the thermal fallback is disabled, heat is ignored and only the missing studio
        // runtime is reported.
        assertEquals("studio_unavailable", decide(2, hot = true, thermalFallback = false).reason)
        assertEquals(GxNsFallback.Decision(1, "battery_saver"), decide(2, saver = true))
        assertEquals("studio_unavailable", decide(2, saver = true, saverFallback = false).reason)
        assertEquals(GxNsFallback.Decision(1, "studio_slow"), decide(2, slow = true))
        assertEquals(GxNsFallback.Decision(1, "studio_suppress"), decide(2, suppress = true))
        // rnnoise is already the lightest engine; off stays off.
        assertEquals(GxNsFallback.Decision(1, "mode_x"), decide(1, watchdog = true, hot = true))
        assertEquals(0, decide(0).engine)
        // When the headset's own NS is preferred on bt-sco, NS turns off. On earpiece, rnnoise
        // stays.
        assertEquals(GxNsFallback.Decision(0, "headset_ns"), decide(1, preferHeadset = true, route = "bt-sco"))
        assertEquals(1, decide(1, preferHeadset = true, route = "earpiece").engine)
    }

    @Test
    fun frameShapeAcceptsTenMsDirectMonoOnly() {
        // A 10 ms frame size × 100 gives the rate: 480 → 48000 and 441 → 44100. 512 matches no
        // rate.
        assertEquals(48000, GxNsFrameShape.rateOf(480)); assertEquals(44100, GxNsFrameShape.rateOf(441))
        assertNull(GxNsFrameShape.rateOf(512))
        // Channels 0: flutter_webrtc never called initialize.
        assertNull(GxNsFrameShape.reject(480, 1920, true, 0))
        // 160 frames in 640 bytes (16 kHz) are accepted. Heap buffers, non-10 ms sizes, a capacity
        // twice the frame (3840 bytes) and stereo are each rejected by name.
        assertNull(GxNsFrameShape.reject(160, 640, true, 1))
        assertEquals("heap", GxNsFrameShape.reject(480, 1920, false, 1))
        assertEquals("frames", GxNsFrameShape.reject(512, 2048, true, 1))
        assertEquals("capacity", GxNsFrameShape.reject(480, 3840, true, 1))
        assertEquals("channels", GxNsFrameShape.reject(480, 1920, true, 2))
    }

    @Test
    fun watchdogTripsOnlyOnConsecutiveOverruns() {
        // Three consecutive frames over 1000 trip the watchdog. The 500 resets the run, so 2000,
        // 2000, 1001 trips on the third.
        val w = GxNsWatchdog(1000, 3)
        assertFalse(w.onFrame(2000)); assertFalse(w.onFrame(2000)); assertFalse(w.onFrame(500))
        assertFalse(w.onFrame(2000)); assertFalse(w.onFrame(2000)); assertTrue(w.onFrame(1001))
    }

    @Test
    fun inFlightTellsWhenAFrameLeft() {
        // A snapshot taken while a frame is inside is not idle. advancedSince turns true once that
        // frame exits.
        val f = GxNsInFlight()
        assertTrue(GxNsInFlight.idle(f.snapshot()))
        f.enter()
        val s = f.snapshot()
        assertFalse(GxNsInFlight.idle(s)); assertFalse(f.advancedSince(s))
        f.exit()
        assertTrue(f.advancedSince(s))
    }

    @Test
    fun routeTokensAndOwnAgc() {
        // A bluetooth route with mode 3 maps to bt-sco. Other modes map to bt-a2dp, which counts
        // as bluetooth but not as narrowband.
        assertEquals("bt-sco", GxNsRoute.of("bluetooth", 3)); assertEquals("bt-a2dp", GxNsRoute.of("bluetooth", 0))
        assertEquals("wired", GxNsRoute.of("headset", null)); assertEquals("unknown", GxNsRoute.of(null, null))
        assertTrue(GxNsRoute.isBluetooth("bt-a2dp")); assertFalse(GxNsRoute.isNarrowband("bt-a2dp"))
        assertTrue(GxNsAgc.ownOn(1, null)); assertTrue(GxNsAgc.ownOn(2, "ownAfterNs"))
        assertFalse(GxNsAgc.ownOn(0, "ownAfterNs")); assertFalse(GxNsAgc.ownOn(1, "platform"))
    }

    private fun frame(value: Float): ByteBuffer = ByteBuffer.allocateDirect(480 * 4).order(ByteOrder.nativeOrder())
        .also { b -> for (i in 0 until 480) b.putFloat(i * 4, value) }

    @Test
    fun engineIsPassThroughWithBypassMakeupAndLevels() {
        val h = GxNsNative.nativeCreate(1, 0, 0, 8000, 200)
        val f = frame(1000f)
        // With no suppression, the frame comes back unchanged.
        assertEquals(0, GxNsNative.nativeProcess(h, f, 480, 48000))
        assertEquals(1000f, f.getFloat(0), 0f)
        GxNsNative.nativeSetBypass(h, true)
        // +6 dB multiplies by 10^(6/20) ≈ 1.995, so 1000 becomes about 1995. The frame's last
        // sample is checked.
        GxNsNative.nativeSetBypassMakeup(h, 6f)
        GxNsNative.nativeProcess(h, f, 480, 48000)
        assertEquals(1995f, f.getFloat(4 * 479), 1f)
        val status = IntArray(19)
        GxNsNative.nativeStatus(h, status)
        // Levels are held in hundredths of a dB, so the 6 dB makeup reads as 600.
        assertEquals(48000, status[4]); assertEquals(600, status[16])
        assertEquals((status[12] + 600).toFloat(), status[14].toFloat(), 2f)
        // Stats are written only as far as the array goes.
        val small = IntArray(10)
        // After two processed frames, the first stat reads 2. Only the ten slots that exist are
        // filled.
        GxNsNative.nativeStats(h, small)
        assertEquals(2, small[0])
        GxNsNative.nativeResetStats(h)
        GxNsNative.nativeStats(h, small)
        assertEquals(0, small[0])
    }

    @Test
    fun singerLevelRisesAtItsRateUpToItsMax() {
        val h = GxNsNative.nativeCreate(1, 0, 0, 8000, 200)
        GxNsNative.nativeSetBypass(h, true)
        // -30 dBFS in, target -16 dBFS, at most 6 dB, 100 dB/s = 1 dB per 10 ms frame.
        GxNsNative.nativeSetSingerLevel(h, -16f, 6f, 100f)
        // −30 dBFS needs 14 dB to reach −16, but the cap is 6. At 100 dB/s, each 10 ms frame adds
        // 1 dB, so the reading rises by 100 a frame and stops at 600.
        val status = IntArray(19)
        for (i in 1..10) {
            GxNsNative.nativeProcess(h, frame(1036f), 480, 48000)
            GxNsNative.nativeStatus(h, status)
            assertEquals((minOf(i, 6) * 100).toFloat(), status[17].toFloat(), 1f)
        }
    }

    @Test
    fun studioWithoutEngineRunsRnnoiseAndSlowStudioIsReported() {
        // Studio is requested without an engine, so status slot 1 reports rnnoise running.
        val h = GxNsNative.nativeCreate(2, 1, 0, 8000, 2)
        val status = IntArray(19)
        GxNsNative.nativeStatus(h, status)
        assertEquals(1, status[1]); assertEquals("studio_unavailable", GxNsNative.nativeReasonName(status[3]))
        // Attaching a nonzero external engine lets studio run. The limits then make it get
        // reported as slow.
        GxNsNative.nativeAttachExternal(h, 42L)
        GxNsNative.nativeSetStudioLimits(h, 4000, -1)
        repeat(2) { GxNsNative.nativeProcess(h, frame(1000f), 480, 48000) }
        GxNsNative.nativeStatus(h, status)
        assertEquals(2, status[1]); assertEquals("studio_slow", GxNsNative.nativeReasonName(status[3]))
    }
}
