/*
 * Runs one of three jobs for a BeautyRenderer, picked by kind. Kind 0 is a per-call resolution
 * controller that reads fps, headroom and thermal status and updates the renderer's tier, streaks
 * and cooldown; in this code tier 1 can move to 2 and tier 2 to 3, never back. Kind 1 returns a
 * watermark layer built from a packaged PNG, and other kinds return the parsed face-mesh basis.
 */
package app.effects

import android.content.Context
import android.os.PowerManager
import com.gravix.effects.GravixGuard

/**
 * kind picks the job: 0 re-evaluates the render tier, 1 builds the watermark layer, anything else
 * loads the face-mesh basis.
 */
internal class PresetJob(val beauty: BeautyRenderer, val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        when {
            kind == 0 -> {
                val e = beauty
                // Tier checks only run while autoResolution.
                if (!e.autoResolution) return Unit

                val api = android.os.Build.VERSION.SDK_INT
                val fps = e.stats.fps
                val headroom = e.stats.headroom
                val thermalSevere = run {
                    // Before API 29 thermal status is not queried and counts as not severe; a
                    // missing PowerManager likewise reads as 0.
                    if (api < 29) {
                        0
                    } else {
                        val s = e.context.getSystemService(Context.POWER_SERVICE)
                        val pm = s as? PowerManager
                        pm?.currentThermalStatus ?: 0
                    }
                } >= PowerManager.THERMAL_STATUS_SEVERE

                // Cooldown blocks both gates and drops by one per call, so after a switch three
                // calls pass before either streak moves again.
                if (e.cooldownTicks > 0) {
                    // Let a resolution change settle before judging again.
                    e.cooldownTicks--
                } else if (e.loadedTier == 1) {
                    // Upshift gate: a sustained healthy streak moves to 720.
                    val tradeoff = when {
                        // Only WARMING makes a tick unhealthy here; a LIVE or KLT animator passes
                        // even without stable timing.
                        e.animator == ParticleAnimator.LIVE -> "LIVE"
                        e.animator == ParticleAnimator.KLT -> "KLT"
                        !e.stableTiming -> "WARMING"
                        else -> "SYNCED"
                    }
                    // The NaN is discarded, so headroomCap is null and the upper headroom bound is
                    // 20.0.
                    val headroomCap: Float? = Float.NaN.takeUnless { it.isNaN() }
                    // Example: fps 30, headroom 5.0, no severe heat and not warming gives healthy;
                    // one unhealthy call resets the streak, so ten healthy calls in a row are
                    // needed.
                    val healthy = !tradeoff.equals("WARMING") && fps >= 29 && headroom > 0.0 &&
                            headroom <= (headroomCap?.toDouble() ?: 20.0) &&
                            !thermalSevere
                    e.upshiftStreak = if (healthy) e.upshiftStreak + 1 else 0
                    if (e.upshiftStreak >= 10) {
                        "%.1f".format(headroom)
                        e.setHeight(720)
                        e.loadedTier = 2
                        e.downshiftStreak = 0
                        e.cooldownTicks = 3
                    }
                } else if (e.loadedTier == 2) {
                    // Downshift gate: a sustained slow or hot streak drops to 540 for good.
                    e.downshiftStreak = if (fps < 28 || thermalSevere) e.downshiftStreak + 1 else 0
                    // Example: five calls in a row at fps 27 drop the tier; a call at fps 28
                    // without severe heat resets the count.
                    if (e.downshiftStreak >= 5) {
                        "%.1f".format(headroom)
                        e.setHeight(540)
                        // Neither gate handles tier 3, so later calls only count down the
                        // cooldown.
                        e.loadedTier = 3
                        e.cooldownTicks = 3
                    }
                }
            }
            kind == 1 -> {
                return AnimationLayer(
                    name = "screen",
                    indices = IntArray(3),
                    x = 0.64f,
                    y = 0.76f,
                    width = 0.44f,
                    angle = 0.0f,
                    weight = 0.95f,
                    keyframes = PngDecoder.decode(
                        GravixGuard.bytes(beauty.context, "watermark/gravix_watermark.png"),
                        1024
                    ).premultiplyAlpha().buildMipChain(),
                    triggerEvent = "always",
                    triggerAction = "show",
                    triggerInitial = "auto",
                    transition = null,
                    steps = null,
                    height = 120.0f,
                    blend = "normal",
                    clip = "none",
                )
            }

            else -> {
                val text = beauty.context.assets.open("face_mesh_canonical_3d.json")
                    .bufferedReader().use { it.readText() }
                val positions = BasisParser.parseBasis(text)
                val indices = CameraBuffer.BASIS_INDICES
                return arrayOf(
                    positions,
                    BasisParser.loadBasisByIndices(text, indices),
                    BasisParser.loadBasisByIndices(text, indices),
                )
            }
        }
        return Unit
    }
}
