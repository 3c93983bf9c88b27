/*
 * Builds synthetic face landmarks from a bundled canonical mesh and provides a scripted inference
 * backend, so tracking tests can feed in a known face. TestFace lays the mesh out in buffer
 * pixels, and ScriptedBackend copies whatever array it holds into the output on each call.
 */
package app.effects

import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** A face made from the canonical face-mesh model (asset), placed in a 256×256 frame buffer. */
internal object TestFace {
    /**
     * Parsed once on first use and shared by every call.
     */
    private val canonical: JSONObject by lazy {
        val ctx = RuntimeEnvironment.getApplication()
        JSONObject(ctx.assets.open("face_mesh_canonical_3d.json").bufferedReader().use { it.readText() })
    }

    /** 478 × (x, y, z) in buffer pixels: canonical cm × [scale], centred at ([cx], [cy]), y down. */
    fun landmarks(cx: Float = 128f, cy: Float = 128f, scale: Float = 6f): FloatArray {
        val xyz = canonical.getJSONArray("xyz")
        val out = FloatArray(1434)
        for (i in 0 until 468) {
            // At the defaults, a canonical point (1, 2, 3) becomes (134, 116, -18): x is shifted,
            // y is flipped to point down, and z is negated.
            out[i * 3] = cx + xyz.getDouble(i * 3).toFloat() * scale
            out[i * 3 + 1] = cy - xyz.getDouble(i * 3 + 1).toFloat() * scale
            out[i * 3 + 2] = -xyz.getDouble(i * 3 + 2).toFloat() * scale
        }
        // Iris points sit at the centre of each eye contour.
        for (g in 0 until 2) {
            val contour = FaceMesh.groups[g].contour
            var sx = 0f; var sy = 0f
            for (k in contour) { sx += out[k * 3]; sy += out[k * 3 + 1] }
            for (j in 0 until 5) {
                // Points 468 to 472 take eye group 0's centre and 473 to 477 take group 1's. Their
                // z stays 0.
                val b = (468 + g * 5 + j) * 3
                out[b] = sx / contour.size; out[b + 1] = sy / contour.size
            }
        }
        return out
    }
}

/** Backend fed by the test: reports the given landmarks, or no face for null. */
internal class ScriptedBackend(var next: FloatArray?) : InferenceBackend {
    var calls = 0
    override fun h(pixels: IntArray, out: LandmarkFlags, pendingCount: Int) {
        calls++
        val lm = next
        // On null only present is cleared, and the previous landmarks stay in place.
        out.present = lm != null
        if (lm != null) System.arraycopy(lm, 0, out.landmarks, 0, 1434)
    }
}
