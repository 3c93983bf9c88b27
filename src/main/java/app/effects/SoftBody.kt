package app.effects

/**
 * Runtime state for one [ColorParams] model: per-node buffers, the transform built from
 * [origin]/[scale]/[rotation], and each node's range of weights.
 */
class SoftBody(
    val model: ColorParams,
    val origin: DoubleArray,
    val scale: Double,
    val rotation: DoubleArray,
    val index: Int,
    val pinned: Boolean,
) {
    /**
     * Built from the constructor values, so it is computed before any other field.
     */
    var matrix = MatrixMath.buildTransform(this.scale, this.rotation, this.origin, DoubleArray(3))

    val links = ArrayList<app.effects.TriangleRef>().also { out ->
        model.packs.forEachIndexed { packIdx, pack ->
            val groupIndex = pack.mesh
            // Packs with a negative groupIndex have no group and add no links.
            if (groupIndex >= 0)
                model.pointGroups[groupIndex].points.forEach { v ->
                    out.add(app.effects.TriangleRef(packIdx, if (v.boneRef != null) pack.skin else -1, v))
                }
        }
    }

    // Node k occupies positions[10k .. 10k+9].
    val nodeCount = model.packs.size
    /**
     * Ten values per node, laid out as noted above.
     */
    val positions = DoubleArray(nodeCount * 10)
    val velocities = DoubleArray(nodeCount * 10)
    val fixed = BooleanArray(nodeCount)
    val tempMatrix = DoubleArray(16)
    val worldMatrices = DoubleArray(nodeCount * 16)
    val prevMatrices = DoubleArray(nodeCount * 16)
    /**
     * Stays -1 for nodes with no weights.
     */
    val weightStart = IntArray(nodeCount) { -1 }
    val weightCount = IntArray(nodeCount)
    val scratchMatrix = DoubleArray(16)
    /**
     * Weights of all nodes; node k's weights start at weightStart[k] and span weightCount[k] entries.
     * Building the ranges also copies each node's rest state into [positions] and marks it [fixed].
     */
    val weights = DoubleArray(run {
        // Example: packs whose groups hold 3, 0 and 4 weights get weightStart 0, -1 and 3 and
        // weightCount 3, 0 and 4, for a total of 7.
        var total = 0
        model.packs.forEachIndexed { node, pack ->
            val rest = pack.trs
            if (rest != null) {
                // This runs during field initialization, so positions and fixed must be declared
                // above weights.
                System.arraycopy(rest, 0, positions, node * 10, 10)
                fixed[node] = true
            }
            val groupIndex = pack.mesh
            val count = if (groupIndex >= 0) model.pointGroups[groupIndex].count else 0
            if (count > 0) {
                weightStart[node] = total
                weightCount[node] = count
                total += count
            }
        }
        total
    })
    val restWeights = DoubleArray(this.weights.size)
    val boneIndices = IntArray(this.weights.size) { -1 }

    init {
        // Fill each node's weights and map their names to channel indices.
        model.packs.forEachIndexed { node, pack ->
            if (weightStart[node] >= 0) {
                val group = model.pointGroups[pack.mesh]
                // Per-pack initial weights take precedence over the group's defaults; exactly
                // group.count values are copied.
                val source = pack.weights ?: group.values
                System.arraycopy(source, 0, weights, weightStart[node], group.count)
                val names = group.entries
                for (k in 0 until group.count) {
                    // The index is -1 when the group has no names, or when a name is missing from
                    // channelNames.
                    boneIndices[weightStart[node] + k] =
                        if (!(names as Collection<*>).isEmpty()) MatrixMath.blendShapeNames.indexOf((names as List<*>)[k]) else -1
                }
            }
        }
    }

    /**
     * This is declared after init, so it sees the filled bone indices.
     */
    val hasBones = boneIndices.any { it >= 0 }
    val forces = DoubleArray(nodeCount * 10)
    val velocityBuffer = DoubleArray(this.weights.size)
    val jointAngles = DoubleArray(8)

    var selectedIndex = -1
    var damping = 0.0
    var stiffness = 0.0
    var controller: ClothSolver? = null

    val solver = app.effects.SolverState(this, 0)
}
