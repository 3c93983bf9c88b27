/*
 * Drives FaceGameSim through its balance, mouth-catch and dodge modes with synthetic 60 Hz frames,
 * then checks the state number, lives, score and emitted sprites. Each test builds a template, a
 * simulator and a fixed face, then calls run repeatedly on one shared clock, so every call
 * continues the previous timeline. The event arrays switch between all-on and all-off to fire the
 * template's start event. The tests observe these states: 0 before the start event, 1 right after
 * it, 2 once the countdown ends, 3 while no face is seen, 4 on a win and 5 on a loss.
 */
package app.effects

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FaceGameSimTest {
    /**
     * The first event name serves as both of the template's event fields, so one all-on frame both
     * starts and restarts a game.
     */
    private val start = AssetNames.eventNames[0]
    /**
     * Every event is flagged, so the start event fires whatever its index is.
     */
    private val on = BooleanArray(AssetNames.eventNames.size) { true }
    private val off = BooleanArray(AssetNames.eventNames.size)
    /**
     * Shared clock in seconds. It is never reset within a test, so successive run calls keep
     * advancing it.
     */
    private var now = 0.0

    /**
     * The slot map gives each game role a sprite index from 0 to 5, and -1 for "hint". These
     * indices must stay below the seven-entry arrays used in sim and emitSprites.
     */
    private fun template(kind: String, lives: Int, options: Map<String, Double>, durationS: Double = 0.0) = AnimationTemplate(
        kind, 7, durationS, lives, 0.0, 0.0, start, 1.0, start, 0.5,
        mapOf("prop" to 0, "ball" to 1, "life" to 2, "countdown" to 3, "hint" to -1, "win" to 4, "lose" to 5), intArrayOf(1), 6, 2, options, "mouth",
    )

    /**
     * One size of 0.2 and one zero int for each of the seven sprite slots.
     */
    private fun sim(t: AnimationTemplate) = FaceGameSim(t, DoubleArray(7) { 0.2 }, IntArray(7))

    /**
     * A face of size 200 centred horizontally in a 720 × 1280 portrait frame, with the chin 60 px
     * below the anchor.
     */
    private fun face() = FrameInput().apply {
        faceSize = 200.0; width = 720.0; height = 1280.0; anchorX = 360.0; anchorY = 700.0; chinX = 360.0; chinY = 760.0
    }

    private fun run(g: FaceGameSim, seconds: Double, inp: FrameInput, roll: Double, events: BooleanArray) {
        // The step count truncates seconds × 60: 1.05 s gives 63 updates, three frames past a
        // one-second countdown, and 0.1 s gives 6.
        repeat((seconds * 60).toInt()) { now += 1.0 / 60; g.update(now, inp, roll, events) }
    }

    @Test
    fun balanceCalibratesDuringCountdownThenScoresAndDropsTheBall() {
        val g = sim(template("balance", 2, mapOf("gain" to 1.0, "propLengthFace" to 1.0)))
        val inp = face()
        // Without the start event the game stays idle, whatever the roll.
        run(g, 0.1, inp, 20.0, off)
        assertEquals(0, g.state)
        // A single all-on update is enough to leave state 0.
        g.update(now, inp, 20.0, on)
        assertEquals(1, g.state)
        // One second of countdown at a held roll of 20° makes 20° the prop's resting angle.
        run(g, 1.05, inp, 20.0, off)
        assertEquals(2, g.state)
        assertEquals(20.0, g.restingRoll, 1e-9)
        // Resting at 20°, the ball rolls off the lower end: a life goes and a new ball starts.
        run(g, 4.0, inp, 20.0, off)
        assertEquals(1, g.lives)
        assertEquals(1, g.missCount)
        assertTrue(g.score >= 1)
        // Prop, ball (fading) and two life icons.
        val out = LandmarkBuffers()
        // Seven texture ranges, all sprites visible and at alpha 1, so emitSprites can output
        // every slot it uses.
        val tex = Array<SpreadRange?>(7) { SpreadRange(256, 64, 4, 8) }
        val visible = BooleanArray(7) { true }
        // The float array holds 16 floats per slot for the seven slots.
        val n = g.emitSprites(inp, FloatArray(7 * 16), visible, FloatArray(7), FloatArray(7) { 1f }, tex, out)
        assertTrue(n >= 4)
        // The first sprite written uses texture 0, which the slot map gives to the prop, and it is
        // drawn in world space.
        assertEquals(0, out.textures[0])
        assertTrue(out.worldSpace[0])
    }

    @Test
    fun lostGameRestartsOnTheEventAfterTheHold() {
        // With one life, the first ball that rolls off ends the game.
        val g = sim(template("balance", 1, mapOf("gain" to 1.0, "propLengthFace" to 1.0)))
        val inp = face()
        g.update(now, inp, 30.0, on)
        run(g, 8.0, inp, 30.0, off)
        assertEquals(5, g.state)
        assertEquals(0, g.lives)
        // Half a second of all-on events after the loss restarts the game with fresh lives and a
        // zero score.
        run(g, 0.5, inp, 0.0, on)
        assertEquals(1, g.state)
        assertEquals(1, g.lives)
        assertEquals(0, g.score)
    }

    @Test
    fun mouthCatchScoresItemsReachingTheMouthAndWinsAtTheGoal() {
        // Items spawn at 2 per second, and the goal is 2 caught items.
        val g = sim(template("mouthCatch", 3, mapOf("spawnPerS" to 2.0, "fallSpeed" to 1.0, "catchRadiusFace" to 0.6, "goal" to 2.0)))
        // A narrow frame puts every item within reach of the mouth.
        val inp = face().apply { width = 240.0; anchorX = 120.0 }
        g.update(now, inp, 0.0, on)
        run(g, 1.05, inp, 0.0, off)
        assertEquals(2, g.state)
        run(g, 3.0, inp, 0.0, off)
        // Three seconds of play reaches the goal. The score stops at exactly 2, and no life is
        // lost.
        assertEquals(4, g.state)
        assertEquals(2, g.score)
        assertEquals(3, g.lives)
    }

    @Test
    fun dodgeLosesLivesToItemsHittingTheFaceAndPausesWithoutAFace() {
        // A single life, so the first item that hits the face ends the game.
        val g = sim(template("dodge", 1, mapOf("spawnPerS" to 2.0, "fallSpeed" to 1.0, "hitRadiusFace" to 0.5)))
        val inp = face().apply { width = 240.0; anchorX = 120.0 }
        g.update(now, inp, 0.0, on)
        run(g, 1.05, inp, 0.0, off)
        // A blank FrameInput carries no face, which pauses the game in state 3.
        run(g, 0.1, FrameInput(), 0.0, off)
        assertEquals(3, g.state)
        run(g, 0.1, inp, 0.0, off)
        // When the face returns, the game goes back to the countdown state rather than straight to
        // play.
        assertEquals(1, g.state)
        // With the face held in the item path, an item hits within four seconds and the only life
        // is lost.
        run(g, 4.0, inp, 0.0, off)
        assertEquals(5, g.state)
    }
}
