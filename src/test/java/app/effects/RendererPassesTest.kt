/*
 * Drives each effect renderer under Robolectric and checks the bookkeeping it leaves behind. That
 * covers ZoneRenderer's ping-pong mask, TextureBatch's sticker uploads and transform copies,
 * PostProcessor's variant choice and per-frame values, StylizeRenderer's work passes, hue
 * rotation, ExposureMeter's program cache, SpriteOverlay's draws and RegionTracker's particles.
 * StylizeRenderer.render returns the texture that holds its result, so getting the input id 7 back
 * means nothing was drawn. Helper builders fill the long positional configs with fixed values, so
 * each test varies only the anchor, mode, overlay or trigger it studies.
 */
package app.effects

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// GL calls are no-ops here: the passes are checked through the state they leave.
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RendererPassesTest {
    @Test
    fun zoneMaskPingPongsOnlyWhenTheWeightsChangeOrAreForced() {
        val zone = ZoneRenderer().apply { nextMode = 3 }
        val tables = BalanceTables()
        val calls = arrayListOf(DrawCall(5, "oval", "face", 0, 38), DrawCall(5, "collar", "jaw", 38, 44))
        // With the tables not ready and nothing forced there is no swap and the index stays 0; the
        // forced call after it swaps to 1.
        zone.render(1, tables, 0, calls, 0, false)
        assertEquals(0, zone.pingIndex)
        assertEquals(3, zone.savedMode)
        zone.render(1, tables, 0, calls, 0, true)
        assertEquals(1, zone.pingIndex)
        // Once the tables are ready with new bounds the mask is rebuilt, which swaps back to 0 and
        // copies the bounds as the defaults; the same bounds a second time cause no swap.
        tables.ready = true
        tables.bounds[0] = 0.4f; tables.bounds[1] = 0.6f; tables.bounds[2] = 0.2f; tables.bounds[3] = 0.3f
        zone.render(1, tables, 0, calls, 0, false)
        assertEquals(0, zone.pingIndex)
        assertTrue(zone.lastMask)
        assertArrayEquals(floatArrayOf(0.4f, 0.6f, 0.2f, 0.3f), zone.defaultBounds, 0f)
        zone.render(1, tables, 0, calls, 0, false)
        assertEquals(0, zone.pingIndex)
        // Losing the tables turns the mask off, which is itself a change and swaps again.
        tables.ready = false
        zone.render(1, tables, 0, calls, 0, false)
        assertFalse(zone.lastMask)
        assertEquals(1, zone.pingIndex)
    }

    /**
     * Builds a 64×64 layer with the given anchor and number of frames, each frame a 2×2 and a 1×1
     * RGBA slice of 16 and 4 bytes.
     */
    private fun sticker(anchor: String, frames: Int) = StickerConfig(
        64, 64, anchor, null, "quad", null, 1.0, 0, 4, null, null, 1.0, 0.0, null, 1.0, null, null, null, 1.0, 0.0,
        null, null, 1.0, "over", 7L, "always", "show", "show", 1f,
        List(frames) { arrayListOf(ImageSlice(2, 2, ByteArray(16)), ImageSlice(1, 1, ByteArray(4))) }, 1, 1, frames,
    )

    @Test
    fun stickerLayersUploadOncePerFrameListAndNarrowTransforms() {
        val batch = TextureBatch()
        val layers = listOf(sticker("nose", 2), sticker("screen", 1))
        batch.uploadLayers(layers, true)
        val first = batch.textures.copyOf()
        assertTrue(first[0] != 0 && first[1] != 0)
        assertEquals(2, batch.drawPlan!!.regionCount)
        // Same frame lists: the textures are kept.
        batch.uploadLayers(layers, true)
        assertArrayEquals(first, batch.textures)
        batch.count = 1
        // Layer 0's 40 transform slots hold i × 0.5, so slot 39 holds 19.5 and comes out in
        // vertices unchanged by the 0.8 argument.
        for (i in 0 until 40) batch.transforms[i] = i * 0.5
        batch.copyTransforms(0.8f)
        assertEquals(19.5f, batch.vertices[39], 0f)
        batch.uploadLayers(emptyList(), true)
        assertEquals(null, batch.drawPlan)
        assertEquals(0, batch.count)
    }

    @Test
    fun postFxPicksItsVariantRunsBloomAndRepeatsTimingOnReuse() {
        val post = PostProcessor()
        // Default parameters enable no effect, so no program is built.
        PostProcessor.prepare(post, EffectParams.DEFAULT, 1920, 1080)
        assertEquals(0, post.programCount)
        val fx = EffectParams(jitter = 0.5f, bloom = 0.4f)
        PostProcessor.prepare(post, fx, 1920, 1080)
        // The tape+bloom variant plus the shared threshold and blur programs; output and two bloom targets.
        assertEquals(3, post.programCount)
        assertEquals(3, post.createCount)
        // At 1080 rows the band is 9 px and 1000 ms gives jitter frame 12 and grain frame 24; at
        // 720 rows the band is 6 px and 5000 ms gives 60, which fits rows / 120 and 12 jitter
        // frames per second.
        post.render(5, 1920, 1080, 1000.0, false)
        assertEquals(4, post.passCount)
        assertEquals(9.0, post.frameValues.jitBandPx, 0.0)
        assertEquals(6.0, post.frameValues.scanPeriodPx, 0.0)
        assertEquals(12L, post.frameValues.jitterFrame)
        assertEquals(24L, post.frameValues.grainFrame)
        // With the reuse flag set, the timing values stay those of the previous frame even though
        // the time moved on.
        post.render(5, 1920, 1080, 5000.0, true)
        assertEquals(12L, post.frameValues.jitterFrame)
        // A new size keeps the three programs but creates the three targets again, taking the
        // create count from 3 to 6.
        PostProcessor.prepare(post, fx, 1280, 720)
        assertEquals(3, post.programCount)
        assertEquals(6, post.createCount)
        post.render(5, 1280, 720, 5000.0, false)
        assertEquals(60L, post.frameValues.jitterFrame)
        assertEquals(6.0, post.frameValues.jitBandPx, 0.0)
    }

    private fun stylize(mode: String, overlay: Any?, key: TimedEvent?) = FilterSettings(
        mode, 1f, 5f, 0f, 1.0, 0.05f, 0.04f, 0.06f, 8.0, 10.0, 0.96f, 0.94f, 0.88f, 0f, 2,
        EdgeParams(overlay, 0.0, 0.0, key, 0.0, doubleArrayOf(1.0, 1.0, 1.0), doubleArrayOf(1.0, 0.0, 1.0),
            0.0, 30.0, 0.0, 0.0, 0.0, 0.5, 1.0, 0.0, 0.0),
    )

    @Test
    fun stylizeRunsWorkPassesPerModeAndPassesIdleOverlaysThrough() {
        val r = StylizeRenderer()
        r.configure(stylize("toon", null, null), 1280, 720)
        assertEquals(2, r.getProgramCount())
        assertTrue(r.render(7, 1280, 720, 0.0, false) != 7)
        // Two half-resolution work passes, then the toon pass.
        assertEquals(3, r.getPassCount())
        // An overlay with mode none is idle: no work programs; with no key it is still drawn.
        val idle = StylizeRenderer()
        idle.configure(stylize("none", Any(), null), 1280, 720)
        assertEquals(1, idle.getProgramCount())
        assertTrue(idle.render(7, 1280, 720, 0.0, false) != 7)
        // A one-second pixel key over that overlay draws until its time is up; then the input comes back.
        val keyed = StylizeRenderer()
        keyed.configure(stylize("none", Any(), TimedEvent("time", 1.0, 64.0)), 1280, 720)
        assertTrue(keyed.render(7, 1280, 720, 100.0, false) != 7)
        assertEquals(7, keyed.render(7, 1280, 720, 1200.0, false))
    }

    @Test
    fun hueRotationTurnsColoursAboutTheGreyAxis() {
        val out = DoubleArray(6)
        // Rotating red by 120° about the grey diagonal lands on green, while a grey colour lies on
        // that axis and stays as it is at any angle.
        Errors.rotateAroundDiagonal(doubleArrayOf(1.0, 0.0, 0.0), 120.0, out, 0)
        Errors.rotateAroundDiagonal(doubleArrayOf(0.5, 0.5, 0.5), 77.0, out, 3)
        assertArrayEquals(doubleArrayOf(0.0, 1.0, 0.0, 0.5, 0.5, 0.5), out, 1e-9)
    }

    @Test
    fun modelProgramsAreLinkedOncePerVariantFromTheBundledShaders() {
        val assets = RuntimeEnvironment.getApplication().assets
        fun read(name: String) = assets.open("shaders/$name").bufferedReader().readText()
        val meter = ExposureMeter()
        // Without shader sources there is nothing to compile, so null comes back.
        assertEquals(null, meter.getOrCreateProgram("lit", false))
        meter.shaderSources = Triple(read("model3d_lit_vert.glsl"), read("model3d_skin_vert.glsl"), read("model3d_toon_frag.glsl"))
        meter.fbShaderSource = read("model3d_fb_vert.glsl")
        val lit = meter.getOrCreateProgram("lit", false)!!
        assertEquals(3, lit.attribs.size)
        assertEquals(30, lit.uniforms.size)
        // A second request for the same variant returns the cached instance instead of linking
        // again.
        assertTrue(lit === meter.getOrCreateProgram("lit", false))
        // The matcap flag adds the +mc suffix to the cache key, which gives the two keys checked
        // below.
        assertEquals(7, meter.getOrCreateProgram("fb", true)!!.attribs.size)
        assertEquals(setOf("lit", "fb+mc"), meter.variantCache.keys)
        // The matcap variant injects its define in place of the shared source's version line.
        val bare = ExposureMeter().apply { shaderSources = Triple("v", "s", "void main(){}") }
        // The bare fragment source has no version line for the define to replace, so building the
        // matcap skin variant throws.
        assertThrows(IllegalStateException::class.java) { bare.getOrCreateProgram("skin", true) }
    }

    @Test
    fun spriteOverlayDrawsLoadedVisibleSpritesAndGameQuads() {
        val overlay = SpriteOverlay(3).apply { vertexSource = "v"; fragmentSource = "f"; textures[0] = 11; textures[2] = 12 }
        overlay.spriteVisible[0] = true
        overlay.spriteVisible[1] = true
        overlay.applyEffect(720, 1280, true, 0.75f, 1f, 0.125f, 0f)
        // Sprite 1 has no texture: only sprite 0 is drawn.
        assertEquals(1, overlay.drawCount)
        val quads = LandmarkBuffers().apply { count = 2; textures[0] = 2; textures[1] = 1; frames[0] = -1 }
        overlay.drawLandmarks(quads)
        assertEquals(2, overlay.drawCount)
        assertTrue(overlay.program != 0)
    }

    private fun emitter(anchor: String, action: String) = StickerConfig(
        1, 1, anchor, doubleArrayOf(0.0, 0.0), "point", doubleArrayOf(0.0), 10.0, 3, 8, doubleArrayOf(1000.0, 1000.0),
        doubleArrayOf(0.1, 0.1), 90.0, 0.0, null, 0.0, doubleArrayOf(0.1, 0.1), doubleArrayOf(0.0), null, 0.0, 0.0,
        doubleArrayOf(1.0, 0.0, 0.0, 1.0), null, 0.0, "add", 7L, "mouthOpen", action, "hide", 1f,
        listOf(arrayListOf(ImageSlice(1, 1, ByteArray(4)))), 1, 1, 1,
    )

    @Test
    fun emitterSpawnsFromItsAnchorMovesAndExpiresParticles() {
        val tracker = RegionTracker(listOf(emitter("nose", "show"), emitter("screen", "emit")))
        // Of the 468 landmark (x, y) pairs only point 4, at indices 8 and 9, is set, to (0.5,
        // 0.5), the spot that the nose layer's particles leave from.
        val points = FloatArray(468 * 2).apply { this[8] = 0.5f; this[9] = 0.5f }
        // Each quad takes 40 doubles, four corners of 10 values each, as the reads of out[0],
        // out[10], out[20] and out[30] below show; 256 quads fit.
        val out = DoubleArray(256 * 40)
        // First 0.1 s: a burst of 3 plus one from the 10/s stream; the emit layer waits for its trigger.
        assertEquals(4, tracker.step(0.1, points, booleanArrayOf(false, false), 1.0, out))
        assertEquals(4, tracker.regionQuadCount[0])
        assertEquals(0, tracker.regionQuadCount[1])
        // Centre of the first quad: 0.1 s at 0.1/s straight up from the nose.
        assertEquals(0.5, (out[0] + out[10] + out[20] + out[30]) / 4, 1e-9)
        assertEquals(0.51, (out[1] + out[11] + out[21] + out[31]) / 4, 1e-9)
        assertEquals(1.0, out[4], 1e-9)
        // The trigger's rising edge bursts the emit layer once, from the screen offset.
        assertEquals(8, tracker.step(0.1, points, booleanArrayOf(false, true), 1.0, out))
        assertEquals(5, tracker.regionFirstQuad[1])
        // With the trigger still held there is no new edge, so only the 3 emitted particles remain
        // alongside the nose layer's.
        assertEquals(3, tracker.step(0.1, points, booleanArrayOf(false, true), 1.0, out) - tracker.regionQuadCount[0])
        // After their second of life every particle is gone; without a face nothing new spawns.
        assertEquals(0, tracker.step(1.5, null, booleanArrayOf(false, false), 1.0, out))
    }
}
