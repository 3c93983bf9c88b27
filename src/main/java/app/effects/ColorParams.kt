package app.effects

/**
 * A parsed glTF/GLB model. Node k is [packs][k] (mesh, rest TRS, skin, weights) with its static
 * local matrix and parent in [joints][k]; parents come before their children.
 */
class ColorParams(
    val packs: List<ModelPack>,
    val joints: List<ModelJoint>,
    val pointGroups: List<PointGroup>,
    val skins: List<ModelSkin>,
    val animations: List<AnimationClip>,
    /** Encoded (PNG/JPEG) images embedded in the model. */
    val images: List<ByteArray>,
) {
    /** Node names, in node order. */
    val nodes: List<String> get() = packs.map { it.name }
    /** Parent node of each node, or -1. */
    val parents: IntArray get() = IntArray(joints.size) { joints[it].parent }
}

/** A node's static local matrix (column-major 4×4) and its parent node, or -1. */
class ModelJoint(val matrix: DoubleArray, val parent: Int)

/** Skin: joint node indices and their inverse bind matrices (16 doubles each, column-major). */
class ModelSkin(val jointIndices: IntArray, val matrices: DoubleArray)

/** Animation clip: its name, length in seconds and channels. */
class AnimationClip(val name: String, val duration: Double, val points: List<CurveTrack>)

/**
 * One animation channel on node [target]: [kind] 0 translation, 1 rotation (quaternion), 2 scale,
 * 3 morph weights; [stride] values per key in [values].
 */
class CurveTrack(
    val times: FloatArray,
    val stride: Int,
    val values: FloatArray,
    val step: Boolean,
    val kind: Int,
    val target: Int,
)

/** A mesh primitive; [boneRef] (its joints/weights data) is non-null when it is skinned. */
class Vertex(val boneRef: Any?)
