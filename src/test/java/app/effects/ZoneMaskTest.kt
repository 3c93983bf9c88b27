/*
 * Renders one frame of a colour-pop look over a scripted tracked face and checks that the zone
 * mask is built and handed to the stylizer. The tracker is fed a submitted frame first. The look
 * is then queued in pendingResult, so renderFrame picks up both.
 */
package app.effects

import android.os.SystemClock
import app.gfx.loader.GfxLoader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ZoneMaskTest {
    @Test
    fun aColorPopLookWithATrackedFaceRendersTheZoneMaskTheStylizerSamples() {
        val context = RuntimeEnvironment.getApplication()
        val r = BeautyRenderer(context)
        r.initOnRenderThread()
        r.width = 1280
        r.height = 720
        // Tracker geometry: landmarks in the 256 square, upright, not mirrored.
        r.faceTracker.apply { width = 256f; height = 256f; pan = 256f; sensorRotation = 0; mirrored = false }
        val ts = SystemClock.elapsedRealtime()
        r.faceTracker.markSubmitted(ts)
        // The tracking task runs with the submitted timestamp on a blank 256×256 buffer, so only
        // the scripted landmarks matter.
        FrameTrackingTask(ts, r.faceTracker, IntArray(256 * 256), 256, 256).invoke(ScriptedBackend(TestFace.landmarks()))
        val look = GfxFiles.gfx(GfxFiles.manifest(18, """"stylize":{"mode":"colorPop","popFaceKeep":1}"""))
        r.pendingResult.set((GfxLoader.loadFromBytes(context, look) as ModelPayload).config)
        r.renderFrame()
        val zone = r.zoneMask
        for (program in listOf(zone.maskProgram, zone.zoneProgram, zone.blendProgram, zone.finalProgram)) assertNotEquals(0, program)
        // -1 is GL's value for a uniform or attribute location that was not found.
        assertNotEquals(-1, zone.upperLocation)
        assertNotEquals(-1, zone.browPointAttribute)
        // The weighted pass ran: the stylizer samples the final mask over the zone's box around the face.
        assertTrue(zone.lastMask)
        assertEquals(zone.maskTexture, r.stylizer.faceMaskTexture)
        assertNotEquals(0, zone.maskTexture)
        assertArrayEquals(zone.defaultBounds, r.stylizer.faceRectDefault, 0f)
        // The face is centred at 128 in the 256 square, which is 0.5, and the first bound is
        // checked against that. The last two bounds must exceed 0.1.
        assertEquals(0.5f, zone.defaultBounds[0], 0.05f)
        assertTrue(zone.defaultBounds[2] > 0.1f && zone.defaultBounds[3] > 0.1f)
        assertEquals(1f, r.stylizer.faceStrength, 0f)
        r.releaseOnRenderThread()
    }
}
