/*
 * Composites a posed 3D model over a camera frame and returns the result as a color texture.
 * render keeps an offscreen color and depth target sized to the frame, places face landmarks from
 * the mesh or from poseSolver, uploads per-landmark morph residuals to faceTexture and estimates
 * depthBias. It then blits the source color in, writes depth-only occluders, runs updateNodes for
 * animation and spring chains, and draws the textured, skinned, lit and face-layer items in an
 * opaque pass and then a blended pass. The draw helpers read projMatrix, modelViewMatrix,
 * mvpMatrix and depthBias as render leaves them, so they only work when called from inside render.
 * Shader variants are linked on first use and cached by name.
 */
package app.effects

import android.opengl.GLES20.*
import android.opengl.GLES30
import android.opengl.GLES30.GL_DEPTH_COMPONENT24
import android.opengl.GLES30.GL_DRAW_FRAMEBUFFER
import android.opengl.GLES30.GL_READ_FRAMEBUFFER
import android.opengl.GLES30.GL_RGBA32F
import android.opengl.GLES30.GL_RGBA8
import app.effects.Errors.Companion.affineMap
import app.effects.Errors.Companion.linkProgram
import app.effects.SolverMath.matrixToQuaternion
import app.effects.SolverMath.multiplyMat3Indexed
import app.effects.SolverMath.mulAddScale
import app.effects.SolverMath.quatToMatrix
import app.effects.SolverMath.slerp
import app.gfx.ShaderDefines
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Holds GL object handles, per-frame matrices and pose, morph and animation state. Every method
 * that issues GLES calls needs a current GLES 3.0 context on the calling thread.
 */
class ExposureMeter {

    val isAnimated: Boolean get() = animated
    val hasNodes: Boolean get() = nodes.isNotEmpty()
    val drawItemCount: Int get() = drawItems.size

    /**
     * Model-space point used by updateModelView, scaled by 1 - poseScale, and copied into the
     * spring state as its collision center.
     */
    val headOffset = FloatArray(3)

    /**
     * Attribute locations for fallbackProgram, used by drawSkinnedPass for skinned items that have
     * no shading params. There are five because the skinned vertex layout has five attributes.
     */
    val defaultAttribs = IntArray(5)
    val defaultUniforms = HashMap<String, Int>()

    /**
     * Animated models that updateNodes advances each frame. A non-empty list makes render run
     * updateNodes and the skinned passes.
     */
    var nodes: List<SoftBody> = emptyList()
    /**
     * A value of 0 makes drawSkinnedPass return at once when asked for items that have shading
     * params.
     */
    var skinProgram: Int = 0

    /**
     * Attribute locations (position, normal, texcoord) for litProgram, used by drawLitPass when
     * the matcap variant is not requested.
     */
    val litAttribs = IntArray(3)
    val litUniforms = HashMap<String, Int>()
    var litProgram: Int = 0

    /**
     * Attribute locations for skinProgram, in the same five-attribute order that drawSkinnedPass
     * binds.
     */
    val skinAttribs = IntArray(5)
    val skinUniforms = HashMap<String, Int>()

    /**
     * Shader sources: first the lit variant, second the skin variant, third the common source
     * linked with each. While this is null, getOrCreateProgram returns null, and the variant
     * passes draw nothing.
     */
    var shaderSources: Triple<String, String, String>? = null
    /**
     * Linked variants keyed by VARIANT_NAMES entries such as "skin+mc". A variant is built at most
     * once while it stays cached.
     */
    val variantCache = HashMap<String, IndexTable>()
    /**
     * Variant source for the "fb" family, used by drawFaceLayer. A null value makes that family
     * unavailable.
     */
    var fbShaderSource: String? = null
    /** Vertex and fragment source of [depthProgram]. */
    var depthShaderSources: Pair<String, String>? = null
    /**
     * When true and facePoints is set, landmark positions come from the mesh points posed by
     * poseSolver instead of from poseSolver.project.
     */
    var useFaceMesh = false
    var hasFaceLayer = false
    var hasOverlay = false
    var hasSecondOverlay = false
    /**
     * Selects whether residuals are measured against the stored capture pose (rotation,
     * translation, morphScale) or against the live pose from poseSolver.
     */
    var morphEnabled = false
    /**
     * Reference landmark coordinates, three doubles per landmark, passed as reference to
     * computeLandmarkResiduals. Null zeroes every morph delta.
     */
    var morphWeights: DoubleArray? = null
    /**
     * Residuals, four floats per landmark with the fourth left at 0. This is the exact RGBA float
     * layout uploaded as one row of faceTexture.
     */
    val morphDeltas = FloatArray(NUM_LANDMARKS * 4)
    val scratchPoints = FloatArray(NUM_LANDMARKS * 3)
    /**
     * Direct native-order buffer of 16 bytes per landmark, so the glTexSubImage2D upload of
     * morphDeltas can read it.
     */
    val morphDeltaBuffer = ByteBuffer.allocateDirect(NUM_LANDMARKS * 16)
        .order(ByteOrder.nativeOrder()).asFloatBuffer()
    /**
     * Capture pose used when morphEnabled is true: a row-major rotation, a translation and the
     * uniform scale in morphScale.
     */
    val rotation = DoubleArray(9)
    val translation = DoubleArray(3)
    var morphScale = 1.0

    /**
     * Clamped to [0, 1] for items whose opacityApplies is set. It is also handed to the spring
     * state, where a value of 0 or less turns the chains off and values above 1 act as 1.
     */
    var opacity = 1.0
    val tempMatrix = DoubleArray(9)
    /**
     * Scratch pose record that updateNodes fills once per frame and passes to every node with a
     * controller.
     */
    val physicsState = Transform3State()
    @Volatile
    var lightIntensity = 1.0
    @Volatile
    var lightScale = -1.0
    /**
     * Output of the landmark alignment in render, always within [-8, 0]. applyDepthOffset
     * multiplies it by each item's depthOffset.
     */
    var depthBias = 0.0

    /**
     * Must already exist with room for NUM_LANDMARKS by 1 RGBA float texels, because render only
     * updates it through glTexSubImage2D. Face-layer shaders read it on texture unit 1.
     */
    var faceTexture = 0

    /**
     * NaN means no pending trigger. Once time reaches activationTime, updateNodes fires the
     * physicsItems clips and records the time in lastActivation, so the same activationTime fires
     * only once.
     */
    var activationTime = Double.NaN
    var lastActivation = Double.NEGATIVE_INFINITY

    /**
     * Per-group enable flags. Null enables every group, and a group index past the array's end
     * also counts as enabled.
     */
    var enabledFlags: BooleanArray? = null
    /**
     * Indexed by the second member of each physicsItems pair. A true entry starts that item's clip
     * on frames without a fresh activation trigger.
     */
    var visibilityMask: BooleanArray? = null

    val overlayAttribs = IntArray(3)
    val overlayUniforms = HashMap<String, Int>()

    /**
     * Everything render can draw. Each pass selects its items by material, skinNode, params,
     * faceLayer, matcap, alpha mode and group.
     */
    var drawItems: List<DrawItem> = emptyList()

    /**
     * Offscreen target owned by this object: an RGBA8 color texture plus a 24-bit depth
     * renderbuffer. render recreates it when the frame size changes, and releaseTargets deletes
     * it.
     */
    var framebuffer = 0
    var colorTexture = 0
    var depthRenderbuffer = 0
    var bufferWidth = 0
    var bufferHeight = 0
    /**
     * Scale applied to the model view in the depth prepass. updateModelView also weights
     * headOffset by 1 - poseScale, and updateNodes passes the value to the spring state.
     */
    var poseScale = 1.0f
    /**
     * When false, render skips the depth-only prepass of the landmark mesh and the morph mesh.
     */
    var usePrepass = true

    /**
     * Column-major 4x4 matrices, ready for glUniformMatrix4fv with transpose false.
     */
    val projMatrix = FloatArray(16)
    val modelViewMatrix = FloatArray(16)
    val mvpMatrix = FloatArray(16)

    /**
     * Flat-color program used for the depth prepass and for items without a material. Its
     * attribute and uniform locations are the three fields below.
     */
    var depthProgram = 0
    /**
     * Landmark positions in camera space for the current frame, three floats each. They are copied
     * into vertexBuffer for the prepass.
     */
    val morphPositions = FloatArray(NUM_LANDMARKS * 3)
    val morphPositionBuffer = ByteBuffer.allocateDirect(morphPositions.size * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer()

    var depthPositionAttrib = 0
    var depthMvpLocation = 0
    var colorLocation = 0

    var overlayProgram = 0
    /**
     * Must hold at least NUM_LANDMARKS * 3 floats, because the prepass overwrites that range with
     * glBufferSubData. Its triangles come from indexBuffer and indexCount as 16-bit indices.
     */
    var vertexBuffer = 0
    var indexBuffer = 0
    var indexCount = 0
    /**
     * Second occluder mesh drawn in the prepass with the poseScale model view. Its indices are
     * also 16-bit.
     */
    var morphVertexBuffer = 0
    var morphIndexBuffer = 0
    var morphIndexCount = 0

    var animated = false
    /**
     * Each entry is ((node, clip index, fade length), visibility mask index). updateNodes writes
     * the clip index, the start time and the fade length into the node.
     */
    var physicsItems: List<Pair<Triple<SoftBody, Int, Double>, Int>> = emptyList()
    /**
     * Current time, compared against clip durations and activationTime. updateNodes maps it to
     * frames at 120 per unit.
     */
    var time = 0.0
    /**
     * Copies of mvpMatrix and modelViewMatrix with an item's depth offset applied, so the shared
     * matrices stay unchanged.
     */
    val adjustedMvp = FloatArray(16)
    val adjustedModelView = FloatArray(16)
    /**
     * Screen positions (x, y) of three projected reference points used by the depth lift.
     */
    val landmarkPoints = DoubleArray(6)

    var useLandmarkAlign = false
    var fallbackProgram = 0
    /**
     * Bound on unit 1 for skinned items whose textureOverride is 0, so the morph texture sampler
     * always has a texture bound.
     */
    var defaultTexture = 0
    /**
     * False on the first animated frame, so the frame delta is 0 instead of being measured against
     * a stale lastFrame.
     */
    var animationStarted = false
    var lastFrame = 0L
    /**
     * Optional values that replace morph weights. Entry i of a node's weights takes
     * ovr[boneIndices[i]] when that index is 0 or more.
     */
    var overrideValues: DoubleArray? = null
    var facePoints: FloatArray? = null

    /**
     * True when at least one node reports bones.
     */
    val hasActiveNodes: Boolean get() = nodes.any { it.hasBones }

    /**
     * Clearing needsUpdate makes the next active updateNodes frame snap each chain to its target
     * pose, with no carried-over velocity.
     */
    fun resetSkinState() {
        animationStarted = false
        for (node in nodes) node.controller?.needsUpdate = false
    }

    // Draws all model layers over a copy of the source framebuffer and returns the resulting color texture.
    fun render(
        sourceFbo: Int,
        width: Int,
        height: Int,
        poseSolver: CameraBuffer,
        facePx: FloatArray,
        reverseCulling: Boolean
    ): Int {
        // The rotation is read as a row-major 3x3 throughout, so rot[0..2] is the first row.
        val offset = poseSolver.translation
        val rot = poseSolver.rotation

        // Rebuilds the targets on the first call and whenever the frame size changes.
        // releaseTargets deletes the old handles first, so they are not leaked.
        if (width != bufferWidth || height != bufferHeight || framebuffer == 0) {
            releaseTargets()
            val handles = IntArray(1)
            glGenTextures(1, handles, 0)
            colorTexture = handles[0]
            glBindTexture(GL_TEXTURE_2D, colorTexture)
            // Allocates storage with no data, since the blit below fills the color every frame.
            glTexImage2D(
                GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0,
                GL_RGBA, GL_UNSIGNED_BYTE, null
            )
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)

            glGenRenderbuffers(1, handles, 0)
            depthRenderbuffer = handles[0]
            glBindRenderbuffer(GL_RENDERBUFFER, depthRenderbuffer)
            glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH_COMPONENT24, width, height)

            glGenFramebuffers(1, handles, 0)
            framebuffer = handles[0]
            glBindFramebuffer(GL_FRAMEBUFFER, framebuffer)
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, colorTexture, 0)
            glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, depthRenderbuffer)
            val status = glCheckFramebufferStatus(GL_FRAMEBUFFER)
            // Throws when the target is incomplete. releaseTargets already zeroed bufferWidth, and
            // the size is only stored after this check, so the next call tries to rebuild.
            check(status == GL_FRAMEBUFFER_COMPLETE) {
                "model3d FBO incomplete: 0x${status.toString(16)}"
            }

            bufferWidth = width
            bufferHeight = height
        }

        // Reads facePoints once so the checks and reads below all see the same array.
        val meshPoints = facePoints

        val projected = morphPositions
        // Mesh path: each point is rotated by the rows of rot, scaled by poseSolver.scale through
        // mulAddScale, and offset by the translation. The result goes straight into
        // morphPositions.
        if (useFaceMesh && meshPoints != null) {
            val scale = poseSolver.scale
            for (i in 0 until NUM_LANDMARKS) {
                val src0 = i * 3
                val x = meshPoints[src0].toDouble()
                val y = meshPoints[src0 + 1].toDouble()
                val z = meshPoints[src0 + 2].toDouble()
                projected[src0] = (offset[0] + mulAddScale(rot[2], z, rot[0] * x + rot[1] * y, scale)).toFloat()
                projected[src0 + 1] = (offset[1] + mulAddScale(rot[5], z, rot[3] * x + rot[4] * y, scale)).toFloat()
                projected[src0 + 2] = (offset[2] + mulAddScale(rot[8], z, rot[6] * x + rot[7] * y, scale)).toFloat()
            }
        } else {
            // Without mesh points, poseSolver projects the facePx landmarks into morphPositions.
            poseSolver.project(width, facePx, projected, height)
        }

        if (hasFaceLayer) {
            // When blending, residuals are measured against a separate projection in
            // scratchPoints, so projected keeps the mesh positions that receive the deltas.
            val blended = useFaceMesh && meshPoints != null
            val base: FloatArray = if (blended) {
                val tmp = scratchPoints
                poseSolver.project(width, facePx, tmp, height)
                tmp
            } else projected
            val weights = morphWeights
            val deltas = morphDeltas
            if (weights == null) {
                java.util.Arrays.fill(deltas, 0.0f)
            } else if (morphEnabled) {
                val scale = morphScale
                val trans = translation
                computeLandmarkResiduals(rotation, scale, trans, weights, base, deltas)
                val capturePose = rotation
                val composed = tempMatrix
                for (row in 0 until 3) {
                    for (col in 0 until 3) {
                        composed[row * 3 + col] =
                            rot[row * 3] * capturePose[col * 3] +
                            rot[row * 3 + 1] * capturePose[col * 3 + 1] +
                            rot[row * 3 + 2] * capturePose[col * 3 + 2]
                    }
                }
                // Rotates only x, y and z of each four-float residual. The fourth component stays
                // 0 from computeLandmarkResiduals.
                for (i in 0 until NUM_LANDMARKS) {
                    val idx = i * 4
                    val x = deltas[idx].toDouble()
                    val y = deltas[idx + 1].toDouble()
                    val z = deltas[idx + 2].toDouble()
                    deltas[idx] = (composed[0] * x + composed[1] * y + composed[2] * z).toFloat()
                    deltas[idx + 1] = (composed[3] * x + composed[4] * y + composed[5] * z).toFloat()
                    deltas[idx + 2] = (composed[6] * x + composed[7] * y + composed[8] * z).toFloat()
                }
            } else {
                // Without morphEnabled, residuals are measured against the live pose from
                // poseSolver.
                computeLandmarkResiduals(poseSolver.rotation, poseSolver.scale, poseSolver.translation, weights, base, deltas)
            }
            // Adds the xyz residuals to the mesh-derived positions. The fourth float of each delta
            // is skipped.
            if (blended) {
                for (i in 0 until NUM_LANDMARKS) for (c in 0 until 3)
                    projected[i * 3 + c] += deltas[i * 4 + c]
            } else if (weights != null && morphEnabled) {
                val scale = poseSolver.scale
                for (i in 0 until NUM_LANDMARKS) {
                    val w0 = i * 3
                    val lx = weights[w0]
                    val ly = weights[w0 + 1]
                    val lz = weights[w0 + 2]
                    val d = i * 4
                    projected[w0] = (offset[0] + mulAddScale(rot[2], lz, rot[0] * lx + rot[1] * ly, scale) + deltas[d]).toFloat()
                    projected[w0 + 1] = (offset[1] + mulAddScale(rot[5], lz, rot[3] * lx + rot[4] * ly, scale) + deltas[d + 1]).toFloat()
                    projected[w0 + 2] = (offset[2] + mulAddScale(rot[8], lz, rot[6] * lx + rot[7] * ly, scale) + deltas[d + 2]).toFloat()
                }
            }
            // Rewinds before and after the put, so GL reads the data from element 0.
            morphDeltaBuffer.position(0)
            morphDeltaBuffer.put(deltas)
            morphDeltaBuffer.position(0)
            glBindTexture(GL_TEXTURE_2D, faceTexture)
            // Writes one row of NUM_LANDMARKS RGBA float texels, one landmark delta per texel, for
            // the face-layer shaders to sample.
            glTexSubImage2D(
                GL_TEXTURE_2D, 0, 0, 0,
                NUM_LANDMARKS, 1, GL_RGBA, GL_FLOAT, morphDeltaBuffer
            )
            glBindTexture(GL_TEXTURE_2D, 0)
        }

        // Vertical field of view is 63 degrees, so focal = 1 / tan(31.5°) ≈ 1.632. For a 1080x1920
        // frame, aspect is 0.5625 and proj[0] ≈ 2.901.
        val aspect = width.toFloat() / height
        val focal = (1.0 / Math.tan(Math.toRadians(63.0) / 2.0)).toFloat()
        val proj = projMatrix

        // Builds a column-major perspective matrix. A negative x scale mirrors the image
        // horizontally, which reverses triangle winding, so the later passes switch glFrontFace to
        // GL_CW when reverseCulling is set.
        java.util.Arrays.fill(proj, 0, proj.size, 0f)
        proj[0] = if (reverseCulling) -focal else focal
        proj[0] /= aspect
        proj[5] = focal
        proj[10] = -1.002002f
        proj[11] = -1f
        proj[14] = -2.002002f

        // Depth lift from the projected reference points compared with two face landmarks.
        var lift = 0.0
        // Projects the model origin and its unit x and unit y neighbours with a pinhole camera
        // that matches the projection's 63-degree view. For height 1920, halfHeight is 960 and
        // focalPx ≈ 960 / 0.6128 ≈ 1566.6.
        if (useLandmarkAlign) {
            val halfHeight = height / 2.0
            val focalPx = halfHeight / Math.tan(Math.toRadians(31.5))
            val scale = poseSolver.scale

            var allInFront = true
            for (i in 0 until 3) {
                val model = BasisVectors.SIX_POINT_MODEL
                val mx = model[0] + if (i == 1) 1.0 else 0.0
                val my = model[1] + if (i == 2) 1.0 else 0.0
                val mz = model[2]
                val wx = mulAddScale(rot[2], mz, rot[0] * mx + rot[1] * my, scale) + offset[0]
                val wy = mulAddScale(rot[5], mz, rot[3] * mx + rot[4] * my, scale) + offset[1]
                val z = mulAddScale(rot[8], mz, rot[6] * mx + rot[7] * my, scale) + offset[2]
                // Gives up as soon as any point is not in front of the camera (z must be below
                // -1e-6). The negated test also rejects NaN.
                if (!(z < -0.000001)) {
                    allInFront = false
                    break
                }
                // Converts to pixels from the frame center, with y flipped so it grows downward as
                // facePx does.
                landmarkPoints[i * 2] = wx * focalPx / -z + width / 2.0
                landmarkPoints[i * 2 + 1] = halfHeight - focalPx * wy / -z
            }

            if (allInFront) {
                // n is the screen image of the unit x axis, and the second vector is the image of
                // the unit y axis.
                val nx = landmarkPoints[2] - landmarkPoints[0]
                val ny = landmarkPoints[3] - landmarkPoints[1]
                val mxv = landmarkPoints[4] - landmarkPoints[0]
                val myv = landmarkPoints[5] - landmarkPoints[1]

                // denom is the 2D cross product of the two axis images. Near zero, the axes are
                // almost parallel and the lift stays 0.
                val denom = nx * myv - mxv * ny
                if (!(Math.abs(denom) < 0.000000001)) {
                    // Writes the facePx difference vector d in the basis (n, m) and keeps its m
                    // component: cross(n, d) / cross(n, m). Example: d = -2m gives -2, d = -10m is
                    // clamped to -8, and any positive result becomes 0. facePx needs at least 44
                    // entries.
                    val fx = facePx[42] - facePx[39]
                    lift = ((nx * (facePx[43] - facePx[40]) - ny * fx) / denom).coerceIn(-8.0, 0.0)
                }
            }
        }
        depthBias = lift

        // Copies the source frame 1:1 into this target's color texture, so the model is drawn over
        // the camera image.
        glBindFramebuffer(GL_READ_FRAMEBUFFER, sourceFbo)
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, framebuffer)
        GLES30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL_COLOR_BUFFER_BIT, GL_NEAREST)

        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer)
        glViewport(0, 0, width, height)
        // Clears only depth, which keeps the blitted color.
        glClearDepthf(1f)
        glClear(GL_DEPTH_BUFFER_BIT)
        glEnable(GL_DEPTH_TEST)
        glDepthFunc(GL_LESS)
        glDepthMask(true)

        // With color writes masked off, the prepass and the unmaterialed items below write only
        // depth at first.
        glUseProgram(depthProgram)
        glEnableVertexAttribArray(depthPositionAttrib)
        glColorMask(false, false, false, false)
        // The landmark mesh is already in camera space, so it uses the projection alone. The morph
        // mesh then uses a model view scaled by poseScale.
        if (usePrepass) {
            glUniformMatrix4fv(depthMvpLocation, 1, false, proj, 0)
            morphPositionBuffer.position(0)
            morphPositionBuffer.put(morphPositions)
            morphPositionBuffer.position(0)
            glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer)
            glBufferSubData(GL_ARRAY_BUFFER, 0, morphPositions.size * 4, morphPositionBuffer)
            val ibo = indexBuffer
            val indices = indexCount
            glVertexAttribPointer(depthPositionAttrib, 3, GL_FLOAT, false, 0, 0)
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ibo)
            glDrawElements(GL_TRIANGLES, indices, GL_UNSIGNED_SHORT, 0)

            // mvpMatrix and modelViewMatrix are overwritten here and again below with scale 1.
            // Every later draw uses the second version.
            updateModelView(poseSolver, poseScale)
            multiplyMatrix4(proj, modelViewMatrix, mvpMatrix)
            glUniformMatrix4fv(depthMvpLocation, 1, false, mvpMatrix, 0)
            glBindBuffer(GL_ARRAY_BUFFER, morphVertexBuffer)
            val morphIbo = morphIndexBuffer
            val morphIndices = morphIndexCount
            glVertexAttribPointer(depthPositionAttrib, 3, GL_FLOAT, false, 0, 0)
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, morphIbo)
            glDrawElements(GL_TRIANGLES, morphIndices, GL_UNSIGNED_SHORT, 0)
        }

        glColorMask(true, true, true, true)
        updateModelView(poseSolver, 1f)
        multiplyMatrix4(proj, modelViewMatrix, mvpMatrix)
        glUniformMatrix4fv(depthMvpLocation, 1, false, mvpMatrix, 0)
        // Color blends as premultiplied alpha. The GL_ZERO, GL_ONE alpha factors leave the
        // destination alpha as the blit wrote it.
        glEnable(GL_BLEND)
        glBlendFuncSeparate(
            GL_ONE,
            GL_ONE_MINUS_SRC_ALPHA,
            GL_ZERO,
            GL_ONE
        )

        // Items without a material are drawn in flat color by the depth program. After the color
        // mask is restored, these are the only items it draws visibly.
        for (item in drawItems) {
            val material = item.material
            if (material != null) continue
            if (isGroupDisabled(item)) continue
            val color = item.color
            glUniform4f(colorLocation, color[0], color[1], color[2], color[3])
            glBindBuffer(GL_ARRAY_BUFFER, item.vertexBuffer)
            glVertexAttribPointer(depthPositionAttrib, 3, GL_FLOAT, false, 0, 0)
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, item.indexBuffer)
            glDrawElements(GL_TRIANGLES, item.indexCount, GL_UNSIGNED_SHORT, 0)
        }

        glDisableVertexAttribArray(depthPositionAttrib)

        // Must run before the skinned passes, because it fills each item's jointMatrices,
        // jointCount and morphWeights.
        if (nodes.isNotEmpty()) updateNodes(poseSolver)

        if (drawItems.any { it.material != null }) {
            glUseProgram(overlayProgram)
            val uniforms = overlayUniforms
            glUniformMatrix4fv(uniforms["uMvp"]!!, 1, false, mvpMatrix, 0)
            glUniformMatrix4fv(uniforms["uModelView"]!!, 1, false, modelViewMatrix, 0)
            glUniform1i(uniforms["uBaseTex"]!!, 0)
            glActiveTexture(GL_TEXTURE0)

            val attribs = overlayAttribs
            for (handle in attribs) glEnableVertexAttribArray(handle)
            // Keeps front faces consistent with the mirrored projection, so back-face culling
            // removes the correct side.
            glFrontFace(if (reverseCulling) GL_CW else GL_CCW)

            // Pass 0 draws non-BLEND materials and writes depth. Pass 1 draws BLEND materials with
            // depth writes off, so blended surfaces are depth-tested but do not hide one another.
            for (pass in 0 until 2) {
                glDepthMask(pass == 0)
                for (item in drawItems) {
                    // This loop draws only plain items: they have a material, but no skinNode and
                    // no shading params.
                    val material = item.material ?: continue
                    val texture = item.texture
                    val alphaMode = material.alphaMode
                    if (item.skinNode != null) continue
                    if (item.params != null) continue
                    if ((alphaMode == "BLEND") != (pass == 1)) continue
                    if (isGroupDisabled(item)) continue
                    val mvpLoc = uniforms["uMvp"]!!
                    val mvLoc = uniforms["uModelView"]!!
                    // Sends the shared matrices, or copies shifted by this item's depth offset, to
                    // the uMvp and uModelView uniforms.
                    applyDepthOffset(item, mvpLoc, mvLoc)
                    if (material.doubleSided) {
                        glDisable(GL_CULL_FACE)
                    } else {
                        glEnable(GL_CULL_FACE)
                        glCullFace(GL_BACK)
                    }
                    glBindBuffer(GL_ARRAY_BUFFER, item.vertexBuffer)
                    // Interleaved 32-byte vertices: position at byte 0, normal at 12, texcoord at
                    // 24.
                    glVertexAttribPointer(attribs[0], 3, GL_FLOAT, false, 32, 0)
                    glVertexAttribPointer(attribs[1], 3, GL_FLOAT, false, 32, 12)
                    glVertexAttribPointer(attribs[2], 2, GL_FLOAT, false, 32, 24)
                    val baseColor = material.color
                    val emissive = material.emissive
                    glUniform4f(uniforms["uBaseColor"]!!, baseColor[0].toFloat(), baseColor[1].toFloat(), baseColor[2].toFloat(), baseColor[3].toFloat())
                    glUniform1f(uniforms["uMetallic"]!!, material.metallic.toFloat())
                    glUniform1f(uniforms["uRoughness"]!!, material.roughness.toFloat())
                    glUniform3f(uniforms["uEmissive"]!!, emissive[0].toFloat(), emissive[1].toFloat(), emissive[2].toFloat())
                    // Alpha mode code: OPAQUE is 0, MASK is 1, any other string (BLEND included)
                    // is 2.
                    glUniform1f(uniforms["uAlphaMode"]!!, when (alphaMode) { "OPAQUE" -> 0f; "MASK" -> 1f; else -> 2f })
                    glUniform1f(uniforms["uAlphaCutoff"]!!, material.alphaCutoff.toFloat())
                    glUniform1f(uniforms["uOpacity"]!!, if (item.opacityApplies) opacity.coerceIn(0.0, 1.0).toFloat() else 1f)
                    glUniform1f(uniforms["uHasBaseTex"]!!, if (texture != 0) 1f else 0f)
                    glBindTexture(GL_TEXTURE_2D, texture)
                    glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, item.indexBuffer)
                    glDrawElements(GL_TRIANGLES, item.indexCount, GL_UNSIGNED_INT, 0)
                }

                // Skinned items use a different program and attribute set. The overlay attributes
                // are disabled first, then the overlay program and its attributes are restored for
                // the next pass.
                if (nodes.isNotEmpty()) {
                    for (handle in attribs) glDisableVertexAttribArray(handle)
                    drawSkinnedPass(reverseCulling, false, false, pass)
                    glUseProgram(overlayProgram)
                    for (handle in attribs) glEnableVertexAttribArray(handle)
                }

                // In this order: lit items, skinned items with params, then the matcap versions of
                // both, then both face-layer variants. Each helper switches programs, so the
                // overlay program is rebound afterwards.
                if (hasOverlay) {
                    for (handle in attribs) glDisableVertexAttribArray(handle)
                    drawLitPass(pass, false)
                    if (nodes.isNotEmpty()) drawSkinnedPass(reverseCulling, true, false, pass)
                    if (hasSecondOverlay) {
                        drawLitPass(pass, true)
                        if (nodes.isNotEmpty()) drawSkinnedPass(reverseCulling, true, true, pass)
                    }
                    if (hasFaceLayer) {
                        drawFaceLayer(pass, false)
                        drawFaceLayer(pass, true)
                    }
                    glUseProgram(overlayProgram)
                    for (handle in attribs) glEnableVertexAttribArray(handle)
                }
            }
            for (handle in attribs) glDisableVertexAttribArray(handle)
        }

        // Restores blend, depth, cull, depth-mask, winding and buffer bindings to defaults for the
        // caller.
        glDisable(GL_BLEND)
        glDisable(GL_DEPTH_TEST)
        glDisable(GL_CULL_FACE)
        glDepthMask(true)
        glFrontFace(GL_CCW)
        glBindBuffer(GL_ARRAY_BUFFER, 0)
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0)
        // The texture stays owned by this object. It remains valid until releaseTargets runs or
        // the frame size changes.
        return colorTexture
    }

    /**
     * The variant string picks the family ("lit" 0, "skin" 2, anything else 4), and effectActive
     * adds 1. Example: ("skin", true) gives index 3, key "skin+mc". Returns null when the needed
     * sources are missing. Failed lookups are not cached, so later calls try again.
     */
    fun getOrCreateProgram(ptVariant: String, effectActive: Boolean): IndexTable? {
        val family = when (ptVariant) { "lit" -> 0; "skin" -> 2; else -> 4 }
        val mcOffset = if (effectActive) 1 else 0
        val key = VARIANT_NAMES[family + mcOffset]

        variantCache[key]?.let { return it }

        // Missing sources return null without caching, so the variant can be built once sources
        // are set.
        val sources = shaderSources ?: return null
        val commonSrc = sources.third
        val fragSrc = when (ptVariant) {
            "lit" -> sources.first
            "skin" -> sources.second
            else -> fbShaderSource
        } ?: return null

        // The matcap variant injects a version line and a GFX_MATCAP define into the common source
        // through ShaderDefines.prependDefines.
        val actualFragSrc = if (effectActive) {
            val defines = "#version 300 es\n#define GFX_MATCAP 1\n"
            val injected = ShaderDefines.prependDefines(commonSrc, defines)
            // If prependDefines returns the source unchanged, this check throws instead of linking
            // a variant without the define.
            check(injected != commonSrc) {
                "model3d_toon_frag.glsl does not start with '#version 300 es\\n': the matcap variant cannot be built"
            }
            injected
        } else commonSrc

        val prog = linkProgram(fragSrc, actualFragSrc)

        // Three base attributes. Skin adds two (five in all, matching drawSkinnedPass), and fb
        // adds four (seven, matching ATTRIB_OFFSETS in drawFaceLayer).
        val attribList = buildList {
            add("aPosition"); add("aNormal"); add("aTexCoord")
            if (ptVariant == "skin") { add("aJoints"); add("aWeights") }
            if (ptVariant == "fb") { add("aBindIdx0"); add("aBindIdx1"); add("aBindW0"); add("aBindW1") }
        }
        // Names the linked program does not use come back as -1 from glGetAttribLocation.
        val indices = IntArray(attribList.size) { glGetAttribLocation(prog, attribList[it]) }

        val names = listOf(
            "uMvp", "uProj", "uModelView", "uBaseTex", "uHasBaseTex",
            "uBaseColor", "uMetallic", "uRoughness", "uEmissive",
            "uAlphaMode", "uAlphaCutoff", "uOpacity",
            "uShading", "uToonSteps",
            "uRimColor", "uRimPower", "uRimAmount",
            "uEmissiveOv", "uEmissiveStrength", "uSceneLight",
            "uJoints", "uMorphW", "uMorphCount", "uMorphTexW", "uVertexCount",
            "uMorphTex", "uFaceRes", "uMatcapTex", "uHasMatcap", "uMatcapAmount"
        )
        // Every variant gets the full uniform list, so the passes can look any name up with !!.
        // Uniforms a variant lacks resolve to -1, and GL ignores uploads to location -1.
        val lookup = HashMap<String, Int>()
        for (name in names) lookup[name] = glGetUniformLocation(prog, name)

        return IndexTable(prog, indices, lookup).also { variantCache[key] = it }
    }

    /**
     * The outer loop only checks whether any item qualifies. The inner loop then sets up the
     * variant once and draws every qualifying item that has params, and the method returns after
     * that single batch. A null program returns without drawing.
     */
    fun drawFaceLayer(passMode: Int, effectActive: Boolean) {
        for (item in drawItems) {
            if (!item.faceLayer || item.matcap != effectActive) continue
            val material = item.material ?: continue
            val alphaMode = material.alphaMode
            if ((alphaMode == "BLEND") != (passMode == 1)) continue
            if (isGroupDisabled(item)) continue
            val table = getOrCreateProgram("fb", effectActive) ?: return
            val uniforms = table.uniforms
            val indices = table.attribs

            glUseProgram(table.program)
            glUniformMatrix4fv(uniforms["uProj"]!!, 1, false, projMatrix, 0)
            glUniformMatrix4fv(uniforms["uModelView"]!!, 1, false, modelViewMatrix, 0)
            glUniform1i(uniforms["uBaseTex"]!!, 0)
            // The face-layer shader reads the landmark deltas from faceTexture on unit 1, while
            // unit 0 stays for each item's base texture.
            glUniform1i(uniforms["uFaceRes"]!!, 1)
            glActiveTexture(GL_TEXTURE1)
            glBindTexture(GL_TEXTURE_2D, faceTexture)
            glActiveTexture(GL_TEXTURE0)

            val handles = indices
            for (handle in handles) glEnableVertexAttribArray(handle)

            // Unlike the outer check, this loop also requires params, because applyShadingParams
            // needs them.
            for (groupItem in drawItems) {
                val grpMat = groupItem.material ?: continue
                val grpTex = groupItem.texture
                val grpAlpha = grpMat.alphaMode
                val p = groupItem.params ?: continue
                if (!groupItem.faceLayer || groupItem.matcap != effectActive) continue
                val isBlend = (grpAlpha == "BLEND")
                if (!(isBlend == (passMode == 1))) continue
                if (isGroupDisabled(groupItem)) continue

                applyShadingParams(uniforms, p)
                if (effectActive) bindMatcapTexture(uniforms, groupItem)

                if (grpMat.doubleSided) {
                    glDisable(GL_CULL_FACE)
                } else {
                    glEnable(GL_CULL_FACE)
                    glCullFace(GL_BACK)
                }

                glBindBuffer(GL_ARRAY_BUFFER, groupItem.vertexBuffer)
                // 96-byte vertices with seven attributes at ATTRIB_OFFSETS: two of 3 floats, one
                // of 2, then four of 4. That is 12 + 12 + 8 + 16 * 4 = 96 bytes.
                for (i in 0 until 7) {
                    glVertexAttribPointer(
                        handles[i], if (i == 2) 2 else if (i < 2) 3 else 4,
                        GL_FLOAT, false, 96, ATTRIB_OFFSETS[i]
                    )
                }

                val baseColor = grpMat.color
                val emissive = grpMat.emissive
                glUniform4f(uniforms["uBaseColor"]!!, baseColor[0].toFloat(), baseColor[1].toFloat(), baseColor[2].toFloat(), baseColor[3].toFloat())
                // Each setUniformAndGet call uploads one float and returns the next uniform's
                // location, so the chain follows the order metallic, roughness, emissive, and so
                // on.
                val roughnessLoc = setUniformAndGet(uniforms["uMetallic"]!!, grpMat.metallic.toFloat(), uniforms, "uRoughness")
                val emissiveLoc = setUniformAndGet(roughnessLoc, grpMat.roughness.toFloat(), uniforms, "uEmissive")
                glUniform3f(emissiveLoc, emissive[0].toFloat(), emissive[1].toFloat(), emissive[2].toFloat())
                val cutoffLoc = setUniformAndGet(uniforms["uAlphaMode"]!!, when (grpAlpha) { "OPAQUE" -> 0f; "MASK" -> 1f; else -> 2f }, uniforms, "uAlphaCutoff")
                val opacityLoc = setUniformAndGet(cutoffLoc, grpMat.alphaCutoff.toFloat(), uniforms, "uOpacity")
                val hasBaseTexLoc = setUniformAndGet(opacityLoc, if (groupItem.opacityApplies) opacity.coerceIn(0.0, 1.0).toFloat() else 1f, uniforms, "uHasBaseTex")
                glUniform1f(hasBaseTexLoc, if (grpTex != 0) 1f else 0f)
                glBindTexture(GL_TEXTURE_2D, grpTex)

                glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, groupItem.indexBuffer)
                glDrawElements(GL_TRIANGLES, groupItem.indexCount, GL_UNSIGNED_INT, 0)
            }

            for (handle in handles) glDisableVertexAttribArray(handle)
            // Unbinds the face texture and the matcap unit, and leaves unit 0 active as the other
            // passes expect.
            glActiveTexture(GL_TEXTURE1); glBindTexture(GL_TEXTURE_2D, 0)
            glActiveTexture(GL_TEXTURE2); glBindTexture(GL_TEXTURE_2D, 0)
            glActiveTexture(GL_TEXTURE0)
            return
        }
    }

    /**
     * Sends toon and rim settings. Rim and emissive override colors are raised to the power 2.2,
     * the usual approximate sRGB-to-linear step (0.5 becomes about 0.218). uSceneLight comes from
     * lightIntensity and params.sceneLight through affineMap.
     */
    fun applyShadingParams(uniforms: HashMap<String, Int>, params: MaterialParams) {
        val toonStepsLoc = setUniformAndGet(uniforms["uShading"]!!, if (params.shading == "toon") 1f else 0f, uniforms, "uToonSteps")
        val rimColorLoc = setUniformAndGet(toonStepsLoc, params.toonSteps.toFloat(), uniforms, "uRimColor")
        glUniform3f(
            rimColorLoc,
            Math.pow(params.rimColor[0], 2.2).toFloat(),
            Math.pow(params.rimColor[1], 2.2).toFloat(),
            Math.pow(params.rimColor[2], 2.2).toFloat()
        )
        val rimAmountLoc = setUniformAndGet(uniforms["uRimPower"]!!, params.rimPower.toFloat(), uniforms, "uRimAmount")
        val emissiveOvLoc = setUniformAndGet(rimAmountLoc, params.rimAmount.toFloat(), uniforms, "uEmissiveOv")
        glUniform3f(
            emissiveOvLoc,
            Math.pow(params.emissive[0], 2.2).toFloat(),
            Math.pow(params.emissive[1], 2.2).toFloat(),
            Math.pow(params.emissive[2], 2.2).toFloat()
        )
        val sceneLightLoc = setUniformAndGet(uniforms["uEmissiveStrength"]!!, params.emissiveStrength.toFloat(), uniforms, "uSceneLight")
        glUniform1f(
            sceneLightLoc,
            affineMap(lightIntensity, 1.0, params.sceneLight, 1.0).toFloat()
        )
    }

    /**
     * Draws skinned items of one kind in a single batch: the first matching item picks the
     * program, the inner loop draws all matches, and break ends after one batch. Face-layer calls
     * use the "skin" matcap variant. Otherwise items with params use skinProgram and items without
     * params use fallbackProgram.
     */
    fun drawSkinnedPass(reverseCulling: Boolean, hasPbr: Boolean, forFaceLayer: Boolean, alphaPassMode: Int) {
        if (hasPbr && skinProgram == 0) return

        for (item in drawItems) {
            val mat = item.material
            if (item.skinNode == null || mat == null) continue
            val itemHasPbr = item.params != null
            if (itemHasPbr != hasPbr) continue
            if (item.matcap != forFaceLayer) continue
            val alphaMode = mat.alphaMode
            if ((alphaMode == "BLEND") != (alphaPassMode == 1)) continue
            if (isGroupDisabled(item)) continue

            var table: IndexTable? = null
            if (forFaceLayer) {
                // If the matcap variant cannot be built, break skips every skinned face-layer item
                // for this pass.
                table = getOrCreateProgram("skin", true) ?: break
            }
            val uniforms = table?.uniforms ?: (if (hasPbr) skinUniforms else defaultUniforms)
            val attrArr = table?.attribs ?: (if (hasPbr) skinAttribs else defaultAttribs)
            glUseProgram(table?.program ?: (if (hasPbr) skinProgram else fallbackProgram))
            glUniformMatrix4fv(uniforms["uMvp"]!!, 1, false, mvpMatrix, 0)
            glUniformMatrix4fv(uniforms["uModelView"]!!, 1, false, modelViewMatrix, 0)
            glUniform1i(uniforms["uBaseTex"]!!, 0)
            glUniform1i(uniforms["uMorphTex"]!!, 1)

            for (attr in attrArr) glEnableVertexAttribArray(attr)

            glFrontFace(if (reverseCulling) GL_CW else GL_CCW)
            for (batchItem in drawItems) {
                val batchMat = batchItem.material ?: continue
                val batchTex = batchItem.texture
                val batchAlpha = batchMat.alphaMode
                if (batchItem.skinNode == null) continue
                if ((batchItem.params != null) != hasPbr) continue
                if (batchItem.matcap != forFaceLayer) continue

                val a = batchAlpha == "BLEND"
                if (!(a == (alphaPassMode == 1))) continue
                if (isGroupDisabled(batchItem)) continue
                val p = batchItem.params
                if (p != null) applyShadingParams(uniforms, p)
                if (forFaceLayer) bindMatcapTexture(uniforms, batchItem)

                val mvpLoc = uniforms["uMvp"]!!
                val mvLoc = uniforms["uModelView"]!!
                applyDepthOffset(batchItem, mvpLoc, mvLoc)
                if (batchMat.doubleSided) {
                    glDisable(GL_CULL_FACE)
                } else {
                    glEnable(GL_CULL_FACE)
                    glCullFace(GL_BACK)
                }

                glBindBuffer(GL_ARRAY_BUFFER, batchItem.vertexBuffer)
                // 64-byte vertices: position at 0, normal at 12, texcoord at 24, four joint
                // indices at 32, four weights at 48.
                glVertexAttribPointer(attrArr[0], 3, GL_FLOAT, false, 64, 0)
                glVertexAttribPointer(attrArr[1], 3, GL_FLOAT, false, 64, 12)
                glVertexAttribPointer(attrArr[2], 2, GL_FLOAT, false, 64, 24)
                glVertexAttribPointer(attrArr[3], 4, GL_FLOAT, false, 64, 32)
                glVertexAttribPointer(attrArr[4], 4, GL_FLOAT, false, 64, 48)

                // Sends jointCount 3x4 matrices that updateNodes packed as 12 floats each into
                // jointMatrices.
                GLES30.glUniformMatrix3x4fv(uniforms["uJoints"]!!, batchItem.jointCount, false, batchItem.jointMatrices, 0)
                // Sends two vec4 values, which is eight morph weights, so item.morphWeights must
                // hold at least eight floats.
                glUniform4fv(uniforms["uMorphW"]!!, 2, batchItem.morphWeights, 0)
                glUniform1i(uniforms["uMorphCount"]!!, batchItem.morphCount)
                glUniform1i(uniforms["uMorphTexW"]!!, batchItem.morphTexW)
                glUniform1i(uniforms["uVertexCount"]!!, batchItem.vertexCount)

                glActiveTexture(GL_TEXTURE1)
                // A zero textureOverride falls back to defaultTexture, so unit 1 always has a
                // texture for uMorphTex.
                glBindTexture(GL_TEXTURE_2D, batchItem.textureOverride.takeIf { it != 0 } ?: defaultTexture)
                glActiveTexture(GL_TEXTURE0)

                val baseColor = batchMat.color
                val emissive = batchMat.emissive
                glUniform4f(uniforms["uBaseColor"]!!, baseColor[0].toFloat(), baseColor[1].toFloat(), baseColor[2].toFloat(), baseColor[3].toFloat())
                val roughnessLoc = setUniformAndGet(uniforms["uMetallic"]!!, batchMat.metallic.toFloat(), uniforms, "uRoughness")
                val emissiveLoc = setUniformAndGet(roughnessLoc, batchMat.roughness.toFloat(), uniforms, "uEmissive")
                glUniform3f(emissiveLoc, emissive[0].toFloat(), emissive[1].toFloat(), emissive[2].toFloat())
                val cutoffLoc = setUniformAndGet(uniforms["uAlphaMode"]!!, when (batchAlpha) { "OPAQUE" -> 0f; "MASK" -> 1f; else -> 2f }, uniforms, "uAlphaCutoff")
                val opacityLoc = setUniformAndGet(cutoffLoc, batchMat.alphaCutoff.toFloat(), uniforms, "uOpacity")
                val hasBaseTexLoc = setUniformAndGet(opacityLoc, if (batchItem.opacityApplies) opacity.coerceIn(0.0, 1.0).toFloat() else 1f, uniforms, "uHasBaseTex")
                glUniform1f(hasBaseTexLoc, if (batchTex != 0) 1f else 0f)
                glBindTexture(GL_TEXTURE_2D, batchTex)

                glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, batchItem.indexBuffer)
                glDrawElements(GL_TRIANGLES, batchItem.indexCount, GL_UNSIGNED_INT, 0)
            }

            for (i in attrArr.indices) glDisableVertexAttribArray(attrArr[i])
            glActiveTexture(GL_TEXTURE1); glBindTexture(GL_TEXTURE_2D, 0); glActiveTexture(GL_TEXTURE0)
            break
        }
    }

    /**
     * Moves the model by offset along its own y axis. Adding offset times column 1 (elements 4 to
     * 7) to the translation column equals M times a translation by (0, offset, 0). Example:
     * depthOffset 0.5 and depthBias -4 give offset -2.
     */
    fun applyDepthOffset(item: DrawItem, mvpLoc: Int, mvLoc: Int) {
        val offset = (item.depthOffset * depthBias).toFloat()
        // With a zero offset, the shared matrices are sent unchanged and the copies are skipped.
        if (offset == 0f) {
            glUniformMatrix4fv(mvpLoc, 1, false, mvpMatrix, 0)
            glUniformMatrix4fv(mvLoc, 1, false, modelViewMatrix, 0)
            return
        }
        System.arraycopy(mvpMatrix, 0, adjustedMvp, 0, 16)
        System.arraycopy(modelViewMatrix, 0, adjustedModelView, 0, 16)
        for (i in 0 until 4) {
            adjustedMvp[12 + i] += offset * mvpMatrix[4 + i]
            adjustedModelView[12 + i] += offset * modelViewMatrix[4 + i]
        }
        glUniformMatrix4fv(mvpLoc, 1, false, adjustedMvp, 0)
        glUniformMatrix4fv(mvLoc, 1, false, adjustedModelView, 0)
    }

    // Samples animation clips, blends triggered clips, runs the spring chains and fills per-item joint and morph data.
    fun updateNodes(poseSolver: CameraBuffer) {
        val animating = animated
        val springState = physicsState
        if (animating || physicsItems.isNotEmpty()) {
            val t = time
            val activation = activationTime
            // Fires once per activationTime. It needs a set time that has been reached and a
            // lastActivation below it. Example: activation 2.0 and t 2.05 fire and store 2.05, and
            // later frames see lastActivation ≥ 2.0 and do not fire again.
            if (!activation.isNaN() && t >= activation && !(lastActivation >= activation)) {
                lastActivation = t
                for (pair in physicsItems) {
                    val entry = pair.first
                    val node = entry.first
                    val clip = entry.second
                    val fade = pair.first.third
                    node.selectedIndex = clip
                    // The clip start time is stored in damping and the fade length in stiffness.
                    // The triggered-clip blend below reads them back.
                    node.damping = t
                    node.stiffness = fade
                }
            } else {
                // Each frame a mask entry is true, the item's start time is reset to t, so its
                // clip replays from elapsed 0 until the entry turns false.
                val observed = visibilityMask
                if (observed != null) {
                    for (pair in physicsItems) {
                        if (pair.second < observed.size && observed[pair.second]) {
                            val entry = pair.first
                            val node = entry.first
                            val clip = entry.second
                            val fade = pair.first.third
                            node.selectedIndex = clip
                            node.damping = t
                            node.stiffness = fade
                        }
                    }
                }
            }
            if (animated) {
                // Frame index at 120 per time unit. The 1e-6 keeps values such as 0.1 * 120 from
                // flooring to 11. The delta is 0 on the first frame and when time goes backwards,
                // and is capped at 16. Example: lastFrame 100 and frame 130 give 16.
                val frame = Math.floor(t * 120 + 0.000001).toLong()
                val delta = if (animationStarted) frame - lastFrame else 0L
                var cappedDelta = 0L
                if (delta >= 0L) cappedDelta = delta
                if (cappedDelta > 16L) cappedDelta = 16L
                lastFrame = frame
                animationStarted = true

                val rot = poseSolver.rotation
                val offset = poseSolver.translation
                // Packs the live pose into the shared spring record: scaleY carries opacity as the
                // spring blend, order carries the step count, and scaleZ carries poseScale as the
                // collision scale.
                for (i in 0 until 9) springState.matrix[i] = rot[i]
                for (i in 0 until 3) {
                    springState.position[i] = offset[i]
                    springState.rotation[i] = headOffset[i].toDouble()
                }
                springState.scaleX = poseSolver.scale
                springState.scaleY = opacity
                springState.order = cappedDelta.toInt()
                springState.scaleZ = poseScale.toDouble()
            }
        }

        for (nodeIdx in nodes.indices) {
            val node = nodes[nodeIdx]
            val t = time
            val ovr = overrideValues
            // Only animated nodes with a controller get spring input. Other nodes reset their
            // controller below.
            val springInput = if (animated && nodes[nodeIdx].controller != null) springState else null

            val restJoints = node.positions
            val localMat = node.tempMatrix
            val fixed = node.fixed
            val objectCount = node.nodeCount
            val weightStart = node.weightStart
            val clipIndex = node.index
            val baseWeights = node.weights
            val clipWeights = node.velocityBuffer
            val clipJoints = node.forces
            val model = node.model
            val jointValues = node.velocities
            val weightValues = node.restWeights
            // Each frame starts from the rest values, so the clip sampling below never builds on
            // the previous frame's result.
            System.arraycopy(restJoints, 0, jointValues, 0, jointValues.size)
            System.arraycopy(baseWeights, 0, weightValues, 0, weightValues.size)

            var phase = 0.0
            if (clipIndex >= 0) {
                val duration = model.animations[clipIndex].duration
                // A pinned node loops and an unpinned node holds its last pose. Example: duration
                // 2 and t 5.5 give phase 1.5 when pinned, and 2 (clamped) otherwise. The
                // duration > 0 test avoids a modulo by zero.
                phase = if (!node.pinned) Math.min(Math.max(t, 0.0), duration)
                          else if (duration > 0.0) t - Math.floor(t / duration) * duration else 0.0
            }

            if (clipIndex >= 0) {
                val curves = model.animations[clipIndex].points
                // Each joint takes 10 doubles: three at offset 0, a four-part quaternion at 3 (the
                // part that is slerped below) and three at 7.
                for (c in curves.indices) {
                    val curve = curves[c]
                    val kind = curve.kind
                    val target = curve.target
                    // Curve kind 3 writes morph weights starting at weightStart[target]. Kinds 0,
                    // 1 and 2 write joint components at offsets 0, 3 and 7.
                    if (kind == 3) {
                        MatrixMath.sampleCurve(curve, phase, weightValues, weightStart[target])
                    } else {
                        val compOff = if (kind == 0) 0 else if (kind == 1) 3 else 7
                        MatrixMath.sampleCurve(curve, phase, jointValues, target * 10 + compOff)
                    }
                }
            }

            val triggeredIndex = node.selectedIndex
            if (triggeredIndex >= 0) {
                val triggeredClip = model.animations[triggeredIndex]
                // The blend ramps up and down over the fade length. Example: duration 2 and fade
                // 0.5 give 0.5 at elapsed 0.25, 1 at elapsed 1, and 0.2 at elapsed 1.9. A fade of
                // 0 or less gives a blend of 1.
                val elapsed = t - node.damping
                val dur = triggeredClip.duration
                if (elapsed >= 0.0 && !(elapsed >= dur)) {
                    val fadeLength = node.stiffness
                    val blend = if (fadeLength > 0.0) Math.min(1.0, Math.min(elapsed / fadeLength, (dur - elapsed) / fadeLength)) else 1.0
                    // The clip buffers start from rest values, not from the looped pose. Channels
                    // the triggered clip leaves out therefore blend toward rest.
                    System.arraycopy(node.positions, 0, clipJoints, 0, clipJoints.size)
                    System.arraycopy(baseWeights, 0, clipWeights, 0, clipWeights.size)
                    for (curve in triggeredClip.points) {
                        val kind = curve.kind
                        val target = curve.target
                        if (kind == 3) {
                            MatrixMath.sampleCurve(curve, elapsed, clipWeights, weightStart[target])
                        } else {
                            val compOff = if (kind == 0) 0 else if (kind == 1) 3 else 7
                            MatrixMath.sampleCurve(curve, elapsed, clipJoints, target * 10 + compOff)
                        }
                    }
                    val quats = node.jointAngles
                    for (objIdx in 0 until objectCount) {
                        // Only joints marked fixed are blended, since only they are rebuilt from
                        // jointValues below.
                        if (!fixed[objIdx]) continue
                        val base = objIdx * 10
                        for (c in 0 until 3) {
                            val idx = base + c
                            jointValues[idx] = affineMap(clipJoints[idx], jointValues[idx], blend, jointValues[idx])
                            val idx2 = base + 7 + c
                            jointValues[idx2] = affineMap(clipJoints[idx2], jointValues[idx2], blend, jointValues[idx2])
                        }
                        for (c in 0 until 4) {
                            val idx = base + 3 + c
                            quats[c] = jointValues[idx]
                            quats[4 + c] = clipJoints[idx]
                        }
                        MatrixMath.slerp(quats[0], quats[1], quats[2], quats[3], quats[4], quats[5], quats[6], quats[7], blend, jointValues, base + 3)
                    }
                    for (i in weightValues.indices) {
                        weightValues[i] = affineMap(clipWeights[i], weightValues[i], blend, weightValues[i])
                    }
                } else {
                    // When the clip is over, or has not started yet, the trigger is cleared and
                    // the looped pose stands alone.
                    node.selectedIndex = -1
                }
            }

            if (ovr != null) {
                for (i in weightValues.indices) {
                    val oi = node.boneIndices[i]
                    if (oi >= 0) weightValues[i] = ovr[oi]
                }
            }

            // Builds world matrices in index order. A parent must come before its children,
            // because its world matrix is read from worldMatrices when the child is processed.
            for (objIdx in 0 until objectCount) {
                val src = model.joints[objIdx]
                val mat = if (fixed[objIdx]) {
                    MatrixMath.quaternionToMatrix(jointValues, 10 * objIdx, localMat)
                    localMat
                } else src.matrix
                val parent = src.parent
                if (parent >= 0) MatrixMath.multiplyMatrices(node.worldMatrices, 16 * parent, mat, 0, node.worldMatrices, 16 * objIdx)
                else System.arraycopy(mat, 0, node.worldMatrices, 16 * objIdx, 16)
                // prevMatrices gets node.matrix times each world matrix. These are the matrices
                // the spring chains edit and skinning reads.
                MatrixMath.multiplyMatrices(node.matrix, 0, node.worldMatrices, 16 * objIdx, node.prevMatrices, 16 * objIdx)
            }

            val ch = node.controller ?: continue
            val boneIndices = ch.vertexIndices
            val targetQuat = ch.slerpEnd
            val prevQuat = ch.slerpStart
            val prevRotation = ch.prevRotation
            val targetOffset = ch.targetOffset
            val frames = ch.boneFrames
            val points = ch.bonePositions
            val nPoints = ch.totalCount
            val rotationTmp = ch.rotationTemp
            val targetRotation = ch.targetRotation
            // Without spring input, needsUpdate is cleared, so the chain snaps to its target when
            // springs next run.
            if (springInput == null) {
                ch.needsUpdate = false
                continue
            }

            val boneMatrices = node.prevMatrices
            val locals = node.solver
            val matrix = springInput.matrix
            val position = springInput.position
            val headScale = springInput.scaleX
            var springBlend = springInput.scaleY
            var frameSteps = springInput.order
            val collisionScale = springInput.scaleZ
            val stateRot = springInput.rotation

            // A spring blend of 0 or less, or NaN, turns the chain off for this frame and forces a
            // snap later.
            if (!(springBlend > 0.0)) {
                ch.needsUpdate = false
                continue
            }
            ch.collisionScale = collisionScale
            ch.collisionCenter = stateRot

            // Point positions and normalized rotation frames from the current bone matrices.
            for (i in 0 until nPoints) {
                // Per point, this stores the world position, the length of each rotation column
                // (kept in boneScales), and the column directions with scale removed. A
                // zero-length column gives zeros rather than NaN.
                val base = boneIndices[i] * 16
                for (k in 0 until 3) points[i * 3 + k] = boneMatrices[base + 12 + k]
                for (k in 0 until 3) {
                    val off = base + k * 4
                    val x = boneMatrices[off]
                    val y = boneMatrices[off + 1]
                    val z = boneMatrices[off + 2]
                    val len = Math.sqrt(x * x + y * y + z * z)
                    ch.boneScales[i * 3 + k] = len
                    val inv = if (len > 0.0) 1 / len else 0.0
                    val stiff = i * 9
                    frames[stiff + k] = x * inv
                    frames[stiff + 3 + k] = y * inv
                    frames[stiff + 6 + k] = z * inv
                }
            }

            // For each piece, every point after the first stores its offset from the previous
            // point expressed in that point's frame (the transposed frame applied to the
            // difference). relativeFrames gets the product of the two frames. A piece's points are
            // contiguous from pieceOffsets[s].
            for (s in 0 until ch.pieces.size) {
                val first = ch.pieceOffsets[s]
                val count = ch.pieces[s].indices.size
                for (i in 1 until count) {
                    val a = first + i
                    val b = a - 1
                    val dx = points[a * 3] - points[b * 3]
                    val dy = points[a * 3 + 1] - points[b * 3 + 1]
                    val dz = points[a * 3 + 2] - points[b * 3 + 2]
                    val sb = b * 9
                    ch.restOffsets[a * 3] = frames[sb] * dx + frames[sb + 3] * dy + frames[sb + 6] * dz
                    ch.restOffsets[a * 3 + 1] = frames[sb + 1] * dx + frames[sb + 4] * dy + frames[sb + 7] * dz
                    ch.restOffsets[a * 3 + 2] = frames[sb + 2] * dx + frames[sb + 5] * dy + frames[sb + 8] * dz
                    multiplyMat3Indexed(frames, sb, frames, a * 9, ch.relativeFrames, a * 9)
                }
            }

            // Copies the current pose in as the target. The previous target is kept in
            // prevRotation and prevOffset for interpolation.
            System.arraycopy(matrix, 0, targetRotation, 0, 9)
            System.arraycopy(position, 0, targetOffset, 0, 3)
            ch.targetScale = headScale

            // On the first active frame, current and previous positions are both set to the posed
            // bone positions, so the solver starts at rest and not with a jump.
            if (!ch.needsUpdate) {
                for (i in 0 until nPoints) {
                    ClothSolver.transformPoint(ch.bonePositions, i * 3, ch.targetRotation, ch.targetOffset, ch.targetScale, ch.positions, i * 3)
                }
                val positions = ch.positions
                System.arraycopy(positions, 0, ch.previousPositions, 0, positions.size)
                System.arraycopy(targetRotation, 0, prevRotation, 0, 9)
                System.arraycopy(targetOffset, 0, ch.prevOffset, 0, 3)
                ch.prevScale = ch.targetScale
                ch.needsUpdate = true
            }

            if (frameSteps > 16) frameSteps = 16

            // Zero steps run one step at full advance with no interpolation. Otherwise steps
            // advance by i / frameSteps: 4 steps give 0.25, 0.5, 0.75 and 1.0, with rotations
            // prepared as quaternions.
            if (frameSteps <= 0) {
                ch.advance(1.0)
                ch.step(false)
            } else {
                matrixToQuaternion(prevRotation, 0, prevQuat)
                matrixToQuaternion(targetRotation, 0, targetQuat)
                for (i in 1..frameSteps) {
                    ch.advance(i.toDouble() / frameSteps)
                    ch.step(true)
                }
            }

            // The target just reached becomes the previous pose for the next frame's
            // interpolation.
            System.arraycopy(targetRotation, 0, prevRotation, 0, 9)
            System.arraycopy(targetOffset, 0, ch.prevOffset, 0, 3)
            ch.prevScale = ch.targetScale

            if (springBlend > 1.0) springBlend = 1.0
            val newFrames = ch.matrixScratch
            val newPoints = ch.vectorScratch

            for (i in 0 until nPoints) {
                val baseT = boneIndices[i] * 16
                val frame = i * 9
                // The new frame is targetRotation times the chain frame. Below 1, the spring blend
                // slerps from the animated frame toward it: 0.5 lands halfway.
                multiplyMat3Indexed(ch.targetRotation, 0, ch.chainFrames, frame, ch.rotationTemp, 0)
                if (springBlend < 1.0) {
                    matrixToQuaternion(frames, frame, prevQuat)
                    matrixToQuaternion(rotationTmp, 0, targetQuat)
                    slerp(springBlend, prevQuat, targetQuat, ch.slerpOut)
                    quatToMatrix(ch.slerpOut, rotationTmp)
                }
                System.arraycopy(rotationTmp, 0, newFrames, frame, 9)

                // Multiplies each column back by the length measured earlier, so bone scale
                // survives the rotation change.
                for (j in 0 until 3) {
                    val columnLength = ch.boneScales[i * 3 + j]
                    val off = j * 4 + baseT
                    boneMatrices[off] = rotationTmp[j] * columnLength
                    boneMatrices[off + 1] = rotationTmp[j + 3] * columnLength
                    boneMatrices[off + 2] = rotationTmp[j + 6] * columnLength
                }

                // A piece start keeps its animated position. Each later point is placed at the
                // previous new point plus its rest offset turned by the previous new frame, which
                // keeps segment lengths as measured this frame.
                if (ch.isPieceStart[i]) {
                    for (k in 0 until 3) newPoints[i * 3 + k] = points[i * 3 + k]
                } else {
                    val rotBase = (i - 1) * 9
                    val prev = (i - 1) * 3
                    val po = newFrames
                    val sp = ch.restOffsets
                    val x = sp[i * 3]
                    val y = sp[i * 3 + 1]
                    val z = sp[i * 3 + 2]
                    newPoints[i * 3] = newPoints[prev] + po[rotBase] * x + po[rotBase + 1] * y + po[rotBase + 2] * z
                    newPoints[i * 3 + 1] = newPoints[prev + 1] + po[rotBase + 3] * x + po[rotBase + 4] * y + po[rotBase + 5] * z
                    newPoints[i * 3 + 2] = newPoints[prev + 2] + po[rotBase + 6] * x + po[rotBase + 7] * y + po[rotBase + 8] * z
                }

                boneMatrices[baseT + 12] = newPoints[i * 3]
                boneMatrices[baseT + 13] = newPoints[i * 3 + 1]
                boneMatrices[baseT + 14] = newPoints[i * 3 + 2]
            }

            // Joints below a simulated bone follow its new world matrix.
            val pinParents = ch.pinIndices
            val pinStates = ch.pinnedSlots
            for (idx in pinParents.indices) {
                // Slot state: 1 when the joint is pinned, 2 when its pin parent has a nonzero
                // state, otherwise 0. Parents must come first so their state is already written.
                val state = if (ch.isPinned[idx]) 1 else {
                    val pinIdx = pinParents[idx]
                    if (pinIdx >= 0 && pinStates[pinIdx] != 0) 2 else 0
                }
                pinStates[idx] = state
                if (state == 2) {
                    val pinIdx = pinParents[idx]
                    val owner = locals.node
                    val joint = owner.model.joints[idx]
                    val targetMat = if (owner.fixed[idx]) {
                        MatrixMath.quaternionToMatrix(owner.velocities, idx * 10, owner.tempMatrix)
                        owner.tempMatrix
                    } else joint.matrix
                    // A state-2 joint's matrix becomes the parent's edited matrix times the
                    // joint's local matrix, so it moves with the simulated bone.
                    MatrixMath.multiplyMatrices(boneMatrices, 16 * pinIdx, targetMat, 0, owner.scratchMatrix, 0)
                    System.arraycopy(owner.scratchMatrix, 0, boneMatrices, 16 * idx, 16)
                }
            }
        }

        for (item in drawItems) {
            val skinNode = item.skinNode ?: continue
            val linkIndex = item.nodeIndex
            val dst = item.jointMatrices
            val link = skinNode.links[linkIndex]
            val skin = link.v1
            // A negative skin index copies one matrix from prevMatrices at index v0, giving a
            // single joint.
            if (skin < 0) {
                MatrixMath.copyMatrixToFloat(skinNode.prevMatrices, link.v0 * 16, dst, 0)
                item.jointCount = 1
            } else {
                val skinData = skinNode.model.skins[skin]
                val count = skinData.jointIndices.size
                // Each joint matrix is the joint's world matrix times its inverse bind matrix, a
                // column-major product. It is stored as 12 floats at j * 12, so dst needs 12
                // floats per joint.
                for (j in 0 until count) {
                    val world = skinNode.prevMatrices
                    val worldBase = skinData.jointIndices[j] * 16
                    val inverseBind = skinData.matrices
                    val bindBase = j * 16
                    val result = skinNode.scratchMatrix
                    for (col in 0 until 4) {
                        for (row in 0 until 4) {
                            var sum = 0.0
                            for (k in 0 until 4) {
                                sum = world[k * 4 + worldBase + row] * inverseBind[col * 4 + bindBase + k] + sum
                            }
                            result[col * 4 + row] = sum
                        }
                    }
                    MatrixMath.copyMatrixToFloat(skinNode.scratchMatrix, 0, dst, j * 12)
                }
                item.jointCount = skinData.jointIndices.size
            }
            // Copies the node's morph weights from weightStart over weightCount entries and
            // zero-fills the rest. A negative start gives all zeros.
            val itemWeights = item.morphWeights
            val link2 = skinNode.links[item.nodeIndex]
            val weightOffsets = skinNode.weightStart
            val primaryOffset = weightOffsets[link2.v0]
            val span = if (primaryOffset >= 0) skinNode.weightCount[link2.v0] else 0
            for (i in 0 until itemWeights.size) {
                itemWeights[i] = if (i < span) skinNode.restWeights[primaryOffset + i].toFloat() else 0f
            }
        }
    }

    /**
     * Builds a column-major model view: the upper 3x3 is the row-major rot transposed into columns
     * and scaled by scale * poseScale. The translation adds headOffset weighted by 1 - poseScale
     * and passed through the pose, so with poseScale 1 that term vanishes.
     */
    fun updateModelView(poseSolver: CameraBuffer, poseScale: Float) {
        val rot = poseSolver.rotation
        val scale = poseSolver.scale.toFloat()
        val trans = poseSolver.translation
        val scaledF = scale * poseScale
        val hx = headOffset[0]
        val headWeight = 1 - poseScale
        val hxPose = hx * headWeight
        val hyPose = headOffset[1] * headWeight
        val hzPose = headOffset[2] * headWeight
        val mv = modelViewMatrix
        mv[0] = rot[0].toFloat() * scaledF
        mv[1] = rot[3].toFloat() * scaledF
        mv[2] = rot[6].toFloat() * scaledF
        mv[3] = 0f
        mv[4] = rot[1].toFloat() * scaledF
        mv[5] = rot[4].toFloat() * scaledF
        mv[6] = rot[7].toFloat() * scaledF
        mv[7] = 0f
        mv[8] = rot[2].toFloat() * scaledF
        mv[9] = rot[5].toFloat() * scaledF
        mv[10] = rot[8].toFloat() * scaledF
        mv[11] = 0f
        val dx = hxPose.toDouble()
        val dy = hyPose.toDouble()
        val dz = hzPose.toDouble()
        mv[12] = (trans[0] + mulAddScale(rot[2], dz, rot[0] * dx + rot[1] * dy, scale.toDouble())).toFloat()
        mv[13] = (trans[1] + mulAddScale(rot[5], dz, rot[3] * dx + rot[4] * dy, scale.toDouble())).toFloat()
        mv[14] = (trans[2] + mulAddScale(rot[8], dz, rot[6] * dx + rot[7] * dy, scale.toDouble())).toFloat()
        mv[15] = 1f
    }

    /**
     * Draws non-skinned, non-face-layer items that have params, in one batch that the first
     * matching item sets up. The matcap request uses the "lit" variant, and if that cannot be
     * built, break skips the whole pass.
     */
    fun drawLitPass(alphaPassMode: Int, forFaceLayer: Boolean) {
        for (item in drawItems) {
            if (item.skinNode != null) continue
            if (item.faceLayer) continue
            if (item.params == null) continue
            if (item.matcap != forFaceLayer) continue
            val mat = item.material ?: continue
            val alphaMode = mat.alphaMode
            if ((alphaMode == "BLEND") != (alphaPassMode == 1)) continue
            if (isGroupDisabled(item)) continue

            var table: IndexTable? = null
            if (forFaceLayer) {
                table = getOrCreateProgram("lit", true) ?: break
            }
            val uniforms = table?.uniforms ?: litUniforms
            val indices = table?.attribs ?: litAttribs
            glUseProgram(table?.program ?: litProgram)
            glUniform1i(uniforms["uBaseTex"]!!, 0)
            glActiveTexture(GL_TEXTURE0)
            for (attr in indices) glEnableVertexAttribArray(attr)

            for (batchItem in drawItems) {
                val batchMat = batchItem.material ?: continue
                val batchTex = batchItem.texture
                val batchAlpha = batchMat.alphaMode
                val p = batchItem.params ?: continue
                if (batchItem.skinNode != null) continue
                if (batchItem.faceLayer) continue
                if (batchItem.matcap != forFaceLayer) continue
                val a = batchAlpha == "BLEND"
                if (!(a == (alphaPassMode == 1))) continue
                if (isGroupDisabled(batchItem)) continue
                val mvpLoc = uniforms["uMvp"]!!
                val mvLoc = uniforms["uModelView"]!!
                applyDepthOffset(batchItem, mvpLoc, mvLoc)
                applyShadingParams(uniforms, p)
                if (forFaceLayer) bindMatcapTexture(uniforms, batchItem)

                if (batchMat.doubleSided) {
                    glDisable(GL_CULL_FACE)
                } else {
                    glEnable(GL_CULL_FACE)
                    glCullFace(GL_BACK)
                }

                glBindBuffer(GL_ARRAY_BUFFER, batchItem.vertexBuffer)
                // Same 32-byte layout as the plain overlay items: position, normal, texcoord.
                glVertexAttribPointer(indices[0], 3, GL_FLOAT, false, 32, 0)
                glVertexAttribPointer(indices[1], 3, GL_FLOAT, false, 32, 12)
                glVertexAttribPointer(indices[2], 2, GL_FLOAT, false, 32, 24)
                val baseColor = batchMat.color
                val emissive = batchMat.emissive
                glUniform4f(uniforms["uBaseColor"]!!, baseColor[0].toFloat(), baseColor[1].toFloat(), baseColor[2].toFloat(), baseColor[3].toFloat())
                val roughnessLoc = setUniformAndGet(uniforms["uMetallic"]!!, batchMat.metallic.toFloat(), uniforms, "uRoughness")
                val emissiveLoc = setUniformAndGet(roughnessLoc, batchMat.roughness.toFloat(), uniforms, "uEmissive")
                glUniform3f(emissiveLoc, emissive[0].toFloat(), emissive[1].toFloat(), emissive[2].toFloat())
                val cutoffLoc = setUniformAndGet(uniforms["uAlphaMode"]!!, when (batchAlpha) { "OPAQUE" -> 0f; "MASK" -> 1f; else -> 2f }, uniforms, "uAlphaCutoff")
                val opacityLoc = setUniformAndGet(cutoffLoc, batchMat.alphaCutoff.toFloat(), uniforms, "uOpacity")
                val hasBaseTexLoc = setUniformAndGet(opacityLoc, if (batchItem.opacityApplies) opacity.coerceIn(0.0, 1.0).toFloat() else 1f, uniforms, "uHasBaseTex")
                glUniform1f(hasBaseTexLoc, if (batchTex != 0) 1f else 0f)
                glBindTexture(GL_TEXTURE_2D, batchTex)

                glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, batchItem.indexBuffer)
                glDrawElements(GL_TRIANGLES, batchItem.indexCount, GL_UNSIGNED_INT, 0)
            }

            for (i in indices.indices) glDisableVertexAttribArray(indices[i])
            return
        }
    }

    /**
     * False only when every item's group is disabled, or when drawItems is empty.
     */
    fun hasVisibleItems(): Boolean {
        val flags = enabledFlags ?: return drawItems.isNotEmpty()
        return drawItems.any { it.group >= flags.size || flags[it.group] }
    }

    /**
     * Example: flags of size 2 and group 5 give false, so the item is drawn.
     */
    fun isGroupDisabled(item: DrawItem): Boolean {
        val flags = enabledFlags ?: return false
        return item.group < flags.size && !flags[item.group]
    }

    /**
     * Deletes handles only when a framebuffer exists, then zeroes the size so the next render
     * rebuilds the target.
     */
    fun releaseTargets() {
        if (framebuffer != 0) {
            glDeleteFramebuffers(1, intArrayOf(framebuffer), 0)
            glDeleteTextures(1, intArrayOf(colorTexture), 0)
            glDeleteRenderbuffers(1, intArrayOf(depthRenderbuffer), 0)
        }
        framebuffer = 0
        colorTexture = 0
        depthRenderbuffer = 0
        bufferWidth = 0
        bufferHeight = 0
    }

    companion object {
        /**
         * Sets the size of every per-landmark array and the width of the faceTexture row render
         * writes.
         */
        private const val NUM_LANDMARKS = 468

        /** Sets float uniform [loc] and hands back the location of uniform [next]. */
        fun setUniformAndGet(loc: Int, value: Float, uniforms: Map<String, Int>, next: String): Int {
            glUniform1f(loc, value)
            return uniforms[next]!!
        }

        /**
         * Returns a direct native-order buffer rewound to 0, the form glTexImage2D reads.
         */
        fun floatBufferOf(data: FloatArray): java.nio.FloatBuffer =
            ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(data); position(0) }

        /**
         * Per landmark: the observed position in [observed] (3 floats each) minus the reference
         * point in [reference] (3 doubles each) posed by [rot] (row-major), [scale] and [trans];
         * written as 4 floats per landmark, the 4th 0.
         */
        fun computeLandmarkResiduals(rot: DoubleArray, scale: Double, trans: DoubleArray, reference: DoubleArray, observed: FloatArray, out: FloatArray) {
            for (i in 0 until NUM_LANDMARKS) {
                val x = reference[i * 3]
                val y = reference[i * 3 + 1]
                val z = reference[i * 3 + 2]
                for (r in 0 until 3) {
                    // Example: identity rot, scale 2, trans (0, 0, -10), reference (1, 0, 0) and
                    // observed (2.5, 0, -10) give posed (2, 0, -10) and residual (0.5, 0, 0).
                    val posed = trans[r] + (rot[r * 3] * x + rot[r * 3 + 1] * y + rot[r * 3 + 2] * z) * scale
                    out[i * 4 + r] = (observed[i * 3 + r] - posed).toFloat()
                }
                out[i * 4 + 3] = 0f
            }
        }
        /**
         * Byte offsets of the seven face-layer attributes in the 96-byte vertex.
         */
        val ATTRIB_OFFSETS = intArrayOf(0, 12, 24, 32, 48, 64, 80)
        /**
         * Order must match the index getOrCreateProgram builds: the family base 0, 2 or 4, plus 1
         * for matcap.
         */
        val VARIANT_NAMES = Array(6) {
            when (it) { 0 -> "lit"; 1 -> "lit+mc"; 2 -> "skin"; 3 -> "skin+mc"; 4 -> "fb"; else -> "fb+mc" }
        }

        /**
         * Creates an RGBA32F texture from width * height * 4 floats. It uses nearest filtering
         * because 32-bit float textures are not filterable in plain GLES 3.0.
         */
        fun createFloatTexture(width: Int, height: Int, data: FloatArray): Int {
            val handles = IntArray(1)
            glGenTextures(1, handles, 0)
            val texture = handles[0]
            glBindTexture(GL_TEXTURE_2D, texture)
            glPixelStorei(GL_UNPACK_ALIGNMENT, 4)
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA32F, width, height, 0, GL_RGBA, GL_FLOAT, floatBufferOf(data))
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
            return texture
        }

        /**
         * Puts the item's matcap on unit 2. uHasMatcap is 0 when there is no texture, and the
         * amount is 0 when params are absent.
         */
        fun bindMatcapTexture(uniforms: HashMap<String, Int>, item: DrawItem) {
            glUniform1i(uniforms["uMatcapTex"]!!, 2)
            val amountLoc = setUniformAndGet(uniforms["uHasMatcap"]!!, if (item.matcapTexture != 0) 1f else 0f, uniforms, "uMatcapAmount")
            val p = item.params
            glUniform1f(amountLoc, (p?.matcapAmount ?: 0.0).toFloat())
            glActiveTexture(GL_TEXTURE2)
            glBindTexture(GL_TEXTURE_2D, item.matcapTexture)
            glActiveTexture(GL_TEXTURE0)
        }

        // Column-major 4x4 product: out = a * b.
        fun multiplyMatrix4(a: FloatArray, b: FloatArray, out: FloatArray) {
            for (col in 0 until 4) {
                for (row in 0 until 4) {
                    var sum = 0.0f
                    for (k in 0 until 4) {
                        sum += a[k * 4 + row] * b[col * 4 + k]
                    }
                    out[col * 4 + row] = sum
                }
            }
        }

        /**
         * Uploads tightly packed RGBA8 pixels (width * height * 4 bytes) with row alignment 1,
         * restores the default alignment of 4, and builds mipmaps for trilinear, repeating
         * sampling.
         */
        fun createTexture(image: ImageSlice): Int {
            val handles = IntArray(1)
            glGenTextures(1, handles, 0)
            val texture = handles[0]
            glBindTexture(GL_TEXTURE_2D, texture)
            glPixelStorei(GL_UNPACK_ALIGNMENT, 1)
            val width = image.width
            val height = image.height
            val pixels = image.pixels
            val buffer = ByteBuffer.allocateDirect(pixels.size).put(pixels)
            buffer.position(0)
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, buffer)
            glPixelStorei(GL_UNPACK_ALIGNMENT, 4)
            glGenerateMipmap(GL_TEXTURE_2D)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT)
            return texture
        }
    }
}
