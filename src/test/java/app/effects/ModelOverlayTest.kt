/*
 * Exercises ExposureMeter's per-frame posing: looping and triggered animation clips, a spring
 * chain under gravity, and the model-view matrix taken from a head pose. Each test builds a joint
 * chain with chainModel and wraps it in one SoftBody node and one DrawItem via overlay. It then
 * sets meter.time, calls updateNodes and reads the skin matrices, morph weights or node matrices
 * that were written. Times are absolute seconds, so each call samples at the value just set.
 */
package app.effects

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelOverlayTest {
    /**
     * A column-major 4×4 identity: indices 0, 5, 10 and 15 hold 1.
     */
    private val identity = DoubleArray(16) { if (it % 5 == 0) 1.0 else 0.0 }
    private val s45 = Math.sin(Math.PI / 4)

    /** Root (static), then a chain of joints one unit apart along +x, each with rest TRS. */
    private fun chainModel(joints: Int, clips: List<AnimationClip>): ColorParams {
        val packs = (0..joints).map { i ->
            val rest = if (i == 0) null else doubleArrayOf(1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 1.0, 1.0, 1.0)
            ModelPack("n$i", if (i == 0) 0 else -1, rest, if (i == 0) 0 else -1, null, 0, null)
        }
        // Node i's parent is i − 1, so node 0 gets -1 and is the root.
        val nodes = (0..joints).map { ModelJoint(identity, it - 1) }
        val mesh = PointGroup("mesh", arrayListOf(Vertex(Any())), 2, doubleArrayOf(0.3, 0.7), emptyList<String>())
        // One identity inverse bind matrix per node, 16 doubles each.
        val skin = ModelSkin(IntArray(joints + 1) { it }, DoubleArray(16 * (joints + 1)) { if (it % 16 % 5 == 0) 1.0 else 0.0 })
        return ColorParams(packs, nodes, listOf(mesh), listOf(skin), clips, emptyList())
    }

    private fun overlay(model: ColorParams, clip: Int): Pair<ExposureMeter, DrawItem> {
        // The placement is at the origin, with scale 0.01 and an identity 3×3 rotation. The clip
        // index is passed in; the triggered test passes -1 and uses physicsItems instead.
        val node = SoftBody(model, DoubleArray(3), 0.01, doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0), clip, true)
        val item = DrawItem(0, 0, 0, FloatArray(4), MaterialSettings(), 0, 0).apply {
            skinNode = node
            // Twelve floats (one 3×4 matrix) per joint, plus two vec4s of morph weights.
            jointMatrices = FloatArray(12 * model.packs.size)
            morphWeights = FloatArray(8)
        }
        return ExposureMeter().apply { nodes = listOf(node); drawItems = listOf(item) } to item
    }

    /**
     * A rotation track with keys at 0 s and 1 s: identity, then (0, 0, sin 45°, cos 45°), which is
     * a 90° turn about z because the quaternion holds half the angle.
     */
    private val turnZ = CurveTrack(floatArrayOf(0f, 1f), 4, floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f, s45.toFloat(), s45.toFloat()), false, 1, 1)

    @Test
    fun loopingClipPosesJointsIntoSkinMatricesAndMorphWeights() {
        val (meter, item) = overlay(chainModel(1, listOf(AnimationClip("turn", 1.0, listOf(turnZ)))), 0)
        // Looping: t = 2.5 samples the clip at 0.5, a 45° turn of joint 1 about z.
        meter.time = 2.5
        meter.updateNodes(CameraBuffer(IntArray(0), DoubleArray(0), DoubleArray(0)))
        assertEquals(2, item.jointCount)
        val c = s45.toFloat()
        // Joint 1's row-major 3×4 matrix has rows (c, −c, 0, 1), (c, c, 0, 0) and (0, 0, 1, 0).
        // That is a 45° turn with the unit x offset in the last column, since the inverse bind is
        // identity.
        assertArrayEquals(floatArrayOf(c, -c, 0f, 1f, c, c, 0f, 0f, 0f, 0f, 1f, 0f), item.jointMatrices.copyOfRange(12, 24), 1e-5f)
        // Morph weights are copied from the mesh's defaults, 0.3 and 0.7, with the remaining
        // entries zero.
        assertArrayEquals(floatArrayOf(0.3f, 0.7f, 0f), item.morphWeights.copyOfRange(0, 3), 1e-6f)
    }

    @Test
    fun triggeredClipFiresAtItsActivationBlendsInAndExpires() {
        val (meter, item) = overlay(chainModel(1, listOf(AnimationClip("turn", 1.0, listOf(turnZ)))), -1)
        val node = meter.nodes[0]
        // The entry pairs the node with clip 0 and a 0.5 s fade; with activationTime and time both
        // 1.0, the clip fires on this frame.
        meter.physicsItems = listOf(Triple(node, 0, 0.5) to 0)
        meter.activationTime = 1.0
        meter.time = 1.0
        val pose = CameraBuffer(IntArray(0), DoubleArray(0), DoubleArray(0))
        meter.updateNodes(pose)
        assertEquals(0, node.selectedIndex)
        // 0.25 s in with a 0.5 s fade: half of the clip's 22.5° pose, 11.25°.
        meter.time = 1.25
        meter.updateNodes(pose)
        val a = Math.toRadians(11.25)
        // jointMatrices[16] is joint 1's row 1, column 0, which holds the sine of the turn angle.
        assertEquals(Math.sin(a).toFloat(), item.jointMatrices[16], 1e-4f)
        meter.time = 2.5
        meter.updateNodes(pose)
        // By 2.5 s the 1 s clip started at 1.0 has ended, so the node drops its selection and the
        // joint returns to rest, sine 0.
        assertEquals(-1, node.selectedIndex)
        assertEquals(0f, item.jointMatrices[16], 1e-6f)
    }

    @Test
    fun springChainSagsUnderGravityAndKeepsBoneLength() {
        val (meter, _) = overlay(chainModel(2, emptyList()), -1)
        val node = meter.nodes[0]
        // The spring chain moves nodes 1 and 2, from n1 to n2, under gravity (0, −9.8, 0); the
        // second array gives each node's parent.
        node.controller = ClothSolver(
            listOf(MeshIndices(intArrayOf(1, 2), SpringChain("n1", "n2", 0.0, 0.1, doubleArrayOf(0.0, -9.8, 0.0), -1.0, 80.0))),
            intArrayOf(-1, 0, 1),
        )
        meter.animated = true
        val pose = CameraBuffer(IntArray(0), DoubleArray(0), DoubleArray(0))
        meter.time = 0.0
        // prevMatrices holds 16 column-major doubles per node, so node 2's translation sits at 32
        // + 12 through 32 + 14.
        meter.updateNodes(pose)
        // Untouched on the first frame: the tip rests at (2, 0, 0).
        assertArrayEquals(doubleArrayOf(2.0, 0.0, 0.0), node.prevMatrices.copyOfRange(32 + 12, 32 + 15), 1e-9)
        // 60 frames at 30 per second simulate 2 s.
        for (f in 1..60) {
            meter.time = f / 30.0
            meter.updateNodes(pose)
        }
        val tip = node.prevMatrices.copyOfRange(32 + 12, 32 + 15)
        val mid = node.prevMatrices.copyOfRange(16 + 12, 16 + 15)
        assertTrue(tip[1] < -0.05)
        // The bone from node 1 to node 2 stays exactly 1 long while the tip drops.
        assertEquals(1.0, Math.sqrt((tip[0] - mid[0]) * (tip[0] - mid[0]) + (tip[1] - mid[1]) * (tip[1] - mid[1]) + tip[2] * tip[2]), 1e-6)
    }

    @Test
    fun modelViewFollowsThePoseWithTheHeadOffset() {
        val meter = ExposureMeter()
        meter.headOffset[1] = 2f
        val pose = CameraBuffer(IntArray(0), DoubleArray(0), DoubleArray(0)).apply {
            rotation[0] = 0.0; rotation[1] = -1.0; rotation[3] = 1.0; rotation[4] = 0.0
            translation[2] = -50.0
            scale = 2.0
        }
        // The 0.5 scales the axes and the head offset along with the pose scale: the x axis
        // becomes 1 × 2 × 0.5 = 1, and the offset 2 × 0.5 = 1 along y.
        meter.updateModelView(pose, 0.5f)
        // Column 0 is the rotated x axis times scale·poseScale; the offset (0, 1, 0) turns to (-1, 0, 0)·2.
        assertArrayEquals(floatArrayOf(0f, 1f, 0f, 0f), meter.modelViewMatrix.copyOfRange(0, 4), 1e-6f)
        assertArrayEquals(floatArrayOf(-2f, 0f, -50f, 1f), meter.modelViewMatrix.copyOfRange(12, 16), 1e-6f)
    }
}
