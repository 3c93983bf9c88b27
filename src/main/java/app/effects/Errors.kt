/*
 * Collects static helpers under an abstract result base: colour and angle maths for looks, setup
 * of GL programs, textures, framebuffers and the quad buffer, coded GfxException throwing, and
 * checks of spring chains against a model's node tree. The GL helpers act on the GL context
 * current on the calling thread. They unbind what they bind, except bindVertexAttribs, which
 * leaves the quad buffer bound and both attributes enabled for the draw that follows. LoadFailure
 * carries a failed call's code and message; DataSource is the look info.
 */
package app.effects

import android.opengl.GLES20
import android.opengl.GLES30
import android.util.Log
import com.gravix.effects.GfxException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Results that are not a loaded look: look info, coded errors, asset sources. */
abstract class Errors : FaceMeshUtils() {
    companion object {
        /** (x - y) * t + z: linear blend from y toward x by t, shifted by z. */
        @JvmStatic
        fun affineMap(x: Double, y: Double, t: Double, z: Double): Double = (x - y) * t + z

        /** Hue rotation: [rgb] turned by [deg] degrees about the grey axis (1, 1, 1), into [out] at [off]. */
        @JvmStatic
        fun rotateAroundDiagonal(rgb: DoubleArray, deg: Double, out: DoubleArray, off: Int) {
            // Rodrigues' rotation about the unit axis (1, 1, 1)/√3: s folds in that 1/√3, and t is
            // the (1 − cos) share of the channel mean. Grey (g, g, g) comes back unchanged at any
            // angle; at 120°, (1, 0, 0) becomes (0, 1, 0).
            val c = Math.cos(Math.toRadians(deg))
            val s = Math.sin(Math.toRadians(deg)) / Math.sqrt(3.0)
            val t = (1 - c) * (rgb[0] + rgb[1] + rgb[2]) / 3.0
            // rgb is read again after out[off] and out[off + 1] are written, so out's three slots
            // must not overlap rgb.
            out[off] = rgb[0] * c + (rgb[2] - rgb[1]) * s + t
            out[off + 1] = rgb[1] * c + (rgb[0] - rgb[2]) * s + t
            out[off + 2] = rgb[2] * c + (rgb[1] - rgb[0]) * s + t
        }

        /** sin of [deg] degrees. */
        @JvmStatic
        fun wave(deg: Double): Double = Math.sin(Math.toRadians(deg))

        /** String.format over the first [level] of [args]. */
        @JvmStatic
        fun formatString(level: Int, format: String, args: Array<Any?>): String = String.format(format, *args.copyOf(level))

        /** Compiles both stages and links them; a failed stage or link is logged and gives 0. */
        @JvmStatic
        fun linkProgram(vertexSource: String, fragmentSource: String): Int {
            val vs = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource)
            val fs = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
            if (vs == 0 || fs == 0) return 0
            val program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, vs)
            GLES20.glAttachShader(program, fs)
            GLES20.glLinkProgram(program)
            // Deleting after linking only marks the shaders; the driver frees them with the
            // program, which keeps the linked code.
            GLES20.glDeleteShader(vs)
            GLES20.glDeleteShader(fs)
            val status = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
            // On link failure the program is deleted, so any nonzero result is a linked program
            // that the caller then owns.
            if (status[0] == 0) {
                Log.e(GL_TAG, "link failed: " + GLES20.glGetProgramInfoLog(program))
                GLES20.glDeleteProgram(program)
                return 0
            }
            return program
        }

        /**
         * Logs the info log, deletes the shader object and returns 0 when compilation fails.
         */
        private fun compileShader(type: Int, source: String): Int {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            if (status[0] == 0) {
                Log.e(GL_TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader))
                GLES20.glDeleteShader(shader)
                return 0
            }
            return shader
        }

        /** RGBA8 texture, linear filtering, clamped edges. */
        @JvmStatic
        fun createTexture(width: Int, height: Int): Int {
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0])
            // Null data allocates width × height RGBA storage without uploading pixels; its
            // contents are undefined until drawn or written.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
            // A non-mipmap minifying filter keeps this single-level texture complete, since the GL
            // default filter needs mipmaps; clamp-to-edge also lets GLES 2.0 use non-power-of-two
            // sizes.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            // Resets the 2D binding to 0, not to whatever was bound before the call.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
            return ids[0]
        }

        /** Framebuffer with [texture] as colour attachment 0. */
        @JvmStatic
        fun createFramebuffer(texture: Int): Int {
            val ids = IntArray(1)
            GLES20.glGenFramebuffers(1, ids, 0)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0])
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0)
            val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
            // Incompleteness is only logged; the framebuffer id is returned either way.
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) Log.e(GL_TAG, "framebuffer incomplete: $status")
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            return ids[0]
        }

        /** Full-screen quad as a 4-vertex strip: x, y, u, v per vertex. */
        @JvmStatic
        fun createQuadBuffer(): Int {
            // The order (−1,−1), (1,−1), (−1,1), (1,1) draws as two triangles with
            // GL_TRIANGLE_STRIP; uv runs 0..1, with v = 0 on the bottom edge.
            val quad = floatArrayOf(-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f)
            // GL needs a direct buffer in native byte order; put advances the position, so it is
            // rewound to 0 before the upload.
            val data = ByteBuffer.allocateDirect(quad.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(quad)
            data.position(0)
            val ids = IntArray(1)
            GLES20.glGenBuffers(1, ids, 0)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ids[0])
            // 16 floats × 4 bytes = 64 bytes.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, quad.size * 4, data, GLES20.GL_STATIC_DRAW)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
            return ids[0]
        }

        /** Points position (xy) and texcoord (uv) of the quad buffer [vbo] at the given attributes. */
        @JvmStatic
        fun bindVertexAttribs(positionLoc: Int, texCoordLoc: Int, vbo: Int) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
            GLES20.glEnableVertexAttribArray(positionLoc)
            // The 16-byte stride is one vertex of four floats, and uv starts 8 bytes in, after x
            // and y; both are byte offsets into the bound buffer.
            GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 16, 0)
            GLES20.glEnableVertexAttribArray(texCoordLoc)
            GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 16, 8)
        }

        /** Logs a pending GL error with the step that raised it. */
        @JvmStatic
        fun checkGlError(tag: String) {
            // glGetError returns and clears one error flag per call, so only one pending error is
            // reported.
            val error = GLES20.glGetError()
            if (error != GLES20.GL_NO_ERROR) Log.e(GL_TAG, "$tag: GL error 0x" + Integer.toHexString(error))
        }

        /** Tells the driver the bound framebuffer's colour need not be loaded before drawing over it. */
        @JvmStatic
        fun invalidateFramebuffer() {
            // A GLES 3.0 call acting on the framebuffer bound now, so bind the target first and
            // call this before drawing.
            GLES30.glInvalidateFramebuffer(GLES20.GL_FRAMEBUFFER, 1, intArrayOf(GLES20.GL_COLOR_ATTACHMENT0), 0)
        }

        /**
         * Tag for the GL helpers, apart from the effects log tag.
         */
        private const val GL_TAG = "GravixGl"

        /**
         * The Nothing return type lets a call stand where any value is expected, such as after ?:.
         */
        fun fail(code: String, message: String): Nothing = throw GfxException(code, message)

        fun throwGfxException(code: String, message: String): Nothing = throw GfxException(code, message)

        /**
         * Checks spring chains against the model: every root/tip joint names a node, and a chain
         * from root down to tip has at most [limit] joints. `third` is the error, or null.
         */
        fun checkSpringSlot(model: ColorParams, springs: List<SpringChain>, limit: Int): Triple<Int, Int, String?> {
            // The result holds the index of the first bad spring, the joints counted before
            // failing and the message; success gives (springs.size, 0, null).
            for ((i, s) in springs.withIndex()) {
                // indexOf takes the first node with that name, so duplicate names resolve to the
                // lowest index.
                val root = model.nodes.indexOf(s.root)
                if (root < 0) return Triple(i, 0, "springs[$i].rootJoint \"${s.root}\" is not a node of the model")
                var joints = 1
                if (s.tip != null) {
                    var n = model.nodes.indexOf(s.tip)
                    if (n < 0) return Triple(i, 0, "springs[$i].tipJoint \"${s.tip}\" is not a node of the model")
                    // Counts from the tip up through parents to the root, both included: tip 5
                    // whose parent 4 has parent root 2 gives 3 joints.
                    while (n != root) {
                        n = model.parents[n]
                        if (n < 0) return Triple(i, joints, "springs[$i].tipJoint \"${s.tip}\" is not below \"${s.root}\"")
                        joints++
                    }
                } else {
                    // Without a tip, the chain follows, from the root, the first node whose parent
                    // is the current one, its lowest-index child, until a node has no children.
                    var n = root
                    while (true) {
                        n = model.parents.indexOf(n).takeIf { it >= 0 } ?: break
                        joints++
                    }
                }
                // A chain of exactly limit joints passes.
                if (joints > limit) return Triple(i, joints, "springs[$i] has $joints joints, at most $limit allowed")
            }
            return Triple(springs.size, 0, null)
        }
    }
}

/** A look call that failed with [code] and [message]. */
class LoadFailure(val code: String, val message: String) : Errors()

/** What `lookInfo` answers for a document. */
class DataSource(val id: String, val thumbnail: ByteArray?, val fileSize: Long, val name: String, val formatVersion: Int)

typealias LookInfo = DataSource
