package app.effects

import kotlin.math.acos
import kotlin.math.sin
import kotlin.math.sqrt
import util.IndexUtil

object MatrixMath {
   // Face blend shape names.
   val blendShapeNames: List<String> = listOf(
      "jawOpen",
      "eyeBlinkLeft",
      "eyeBlinkRight",
      "browInnerUp",
      "mouthSmileLeft",
      "mouthSmileRight",
   )

   /**
    * Returns -1 for a null name or an empty entry list. An empty name matches index 0 whenever
    * entries exist. Otherwise it returns the position of the first entry with an equal name, or -1
    * if none matches.
    */
   fun findIndex(m: ColorParams, targetName: String?): Int {
      val entries = m.animations
      if (targetName != null && !entries.isEmpty()) {
         if (targetName.length == 0) return 0
         var index = 0
         for (entry in entries) {
            if (entry.name == targetName) return index
            index++
         }
      }
      return -1
   }

   /**
    * Spherical linear interpolation between two quaternions.
    * Quaternions are passed as [x, y, z, w] flattened, written to output[outputOffset..outputOffset+3].
    */
   fun slerp(
      qx1: Double, qy1: Double, qz1: Double, qw1: Double,
      qx2: Double, qy2: Double, qz2: Double, qw2: Double,
      alpha: Double,
      output: DoubleArray,
      outputOffset: Int,
   ) {
      // Normalize inputs
      val len1 = sqrt(qx1 * qx1 + qy1 * qy1 + qz1 * qz1 + qw1 * qw1)
      val len2 = sqrt(qx2 * qx2 + qy2 * qy2 + qz2 * qz2 + qw2 * qw2)

      var ax: Double; var ay: Double; var az: Double; var aw: Double
      // A zero-length quaternion falls back to identity (0,0,0,1) instead of dividing by zero.
      if (len1 > 0.0) { ax = qx1 / len1; ay = qy1 / len1; az = qz1 / len1; aw = qw1 / len1 }
      else { ax = 0.0; ay = 0.0; az = 0.0; aw = 1.0 }

      var bx: Double; var by: Double; var bz: Double; var bw: Double
      if (len2 > 0.0) { bx = qx2 / len2; by = qy2 / len2; bz = qz2 / len2; bw = qw2 / len2 }
      else { bx = 0.0; by = 0.0; bz = 0.0; bw = 1.0 }

      var dot = ax * bx + ay * by + az * bz + aw * bw

      // Ensure shortest path
      if (dot < 0.0) { bx = -bx; by = -by; bz = -bz; bw = -bw; dot = -dot }

      val s0: Double
      val s1: Double
      // Near dot = 1, sinTheta approaches zero, so a plain lerp avoids dividing by it. The result
      // is not renormalized and can be slightly shorter than unit length.
      if (dot > 0.9995) {
         // Very close — linear interpolation
         s0 = 1.0 - alpha; s1 = alpha
      } else {
         // This branch runs only with dot in [0, 0.9995], which keeps acos in range and sinTheta
         // above zero.
         val theta = acos(dot)
         val sinTheta = sin(theta)
         s0 = sin((1.0 - alpha) * theta) / sinTheta
         s1 = sin(alpha * theta) / sinTheta
      }

      output[outputOffset]     = s0 * ax + s1 * bx
      output[outputOffset + 1] = s0 * ay + s1 * by
      output[outputOffset + 2] = s0 * az + s1 * bz
      output[outputOffset + 3] = s0 * aw + s1 * bw
   }

   /**
    * Sample an animation curve at time [t].
    * Result is written to dst[outputOffset .. outputOffset + stride - 1].
    * For rotation curves (pathType == 1) uses quaternion slerp.
    * Other curves are interpolated per component.
    */
   fun sampleCurve(
      curve: CurveTrack,
      t: Double,
      dst: DoubleArray,
      outputOffset: Int,
   ) {
      val times = curve.times
      val stride = curve.stride
      val data = curve.values
      val keyframeCount = times.size

      // Clamp to start/end
      if (keyframeCount == 1 || t <= times[0]) {
         val src = 0 * stride
         for (c in 0 until stride) dst[outputOffset + c] = data[src + c].toDouble()
         return
      }
      if (t >= times[keyframeCount - 1]) {
         val src = (keyframeCount - 1) * stride
         for (c in 0 until stride) dst[outputOffset + c] = data[src + c].toDouble()
         return
      }

      // Binary search for segment
      var lo = 0; var hi = keyframeCount - 1
      // Loop invariant: times[lo] ≤ t < times[hi]. It stops when hi = lo + 1 and requires times
      // sorted ascending. Example: times [0,1,2,3] with t = 1.5 ends at lo = 1.
      while (hi - lo > 1) {
         val mid = (lo + hi) ushr 1
         if (times[mid] <= t) lo = mid else hi = mid
      }

      // Step curves hold the earlier key. Example: t = 1.5 between times 1 and 2 gives alpha 0.5.
      val alpha = if (curve.step) 0.0
                   else (t - times[lo].toDouble()) / (times[lo + 1].toDouble() - times[lo].toDouble())
      val srcA = lo * stride
      val srcB = (lo + 1) * stride

      // This is also reached when t equals times[lo] exactly.
      if (alpha == 0.0) {
         for (c in 0 until stride) dst[outputOffset + c] = data[srcA + c].toDouble()
         return
      }

      // The rotation path always reads and writes four values per key, whatever stride is, so
      // stride must be at least 4.
      if (curve.kind == 1) {
         // Rotation/quaternion — use slerp
         slerp(
            data[srcA].toDouble(), data[srcA + 1].toDouble(), data[srcA + 2].toDouble(), data[srcA + 3].toDouble(),
            data[srcB].toDouble(), data[srcB + 1].toDouble(), data[srcB + 2].toDouble(), data[srcB + 3].toDouble(),
            alpha,
            dst,
            outputOffset,
         )
      } else {
         for (c in 0 until stride) {
            val a = data[srcA + c].toDouble()
            val b = data[srcB + c].toDouble()
            dst[outputOffset + c] = Errors.affineMap(b, a, alpha, a)
         }
      }
   }

   /**
    * Build a column-major 4×4 matrix from TRS components stored in a flat DoubleArray.
    * Layout of input array (offset = inputOffset):
    *   [0-2] translation (x, y, z)
    *   [3-6] rotation quaternion (x, y, z, w)
    *   [7-9] scale (x, y, z)
    * Output is written to output[0 .. 15] in column-major order.
    */
   fun quaternionToMatrix(
      input: DoubleArray,
      inputOffset: Int,
      output: DoubleArray,
   ) {
      // Normalize the rotation quaternion
      val rawX = input[inputOffset + 3]
      val rawY = input[inputOffset + 4]
      val rawZ = input[inputOffset + 5]
      val rawW = input[inputOffset + 6]
      val qLen = sqrt(rawX * rawX + rawY * rawY + rawZ * rawZ + rawW * rawW)
      val qx: Double; val qy: Double; val qz: Double; val qw: Double
      if (qLen > 0.0) { qx = rawX / qLen; qy = rawY / qLen; qz = rawZ / qLen; qw = rawW / qLen }
      else { qx = 0.0; qy = 0.0; qz = 0.0; qw = 1.0 }

      val tx = input[inputOffset]
      val ty = input[inputOffset + 1]
      val tz = input[inputOffset + 2]
      val sx = input[inputOffset + 7]
      val sy = input[inputOffset + 8]
      val sz = input[inputOffset + 9]

      // Rotation matrix (column-major, column 0 at [0..3], column 1 at [4..7], etc.)
      val xy = qx * qy; val wz = qz * qw; val xz = qx * qz; val wy = qy * qw
      val xx = qx * qx; val yy = qy * qy; val zz = qz * qz; val yz = qy * qz; val wx = qx * qw

      // Each column is multiplied by its scale axis, so the result is translation · rotation ·
      // scale.
      output[0] = (1.0 - 2.0 * (yy + zz)) * sx
      output[1] = 2.0 * (xy + wz) * sx
      output[2] = 2.0 * (xz - wy) * sx
      output[3] = 0.0

      output[4] = 2.0 * (xy - wz) * sy
      output[5] = (1.0 - 2.0 * (xx + zz)) * sy
      output[6] = 2.0 * (yz + wx) * sy
      output[7] = 0.0

      output[8] = 2.0 * (xz + wy) * sz
      output[9] = 2.0 * (yz - wx) * sz
      output[10] = (1.0 - 2.0 * (xx + yy)) * sz
      output[11] = 0.0

      // Translation in column 3
      output[12] = tx
      output[13] = ty
      output[14] = tz
      output[15] = 1.0
   }

   /**
    * Multiply two 4×4 matrices stored in flat arrays at [aOffset] and [bOffset];
    * the product is written to [output] at [outputOffset].
    */
   fun multiplyMatrices(
      a: DoubleArray, aOffset: Int,
      b: DoubleArray, bOffset: Int,
      output: DoubleArray, outputOffset: Int,
   ) {
      // output must not overlap a or b, because entries are written while later sums still read
      // both inputs.
      for (row in 0 until 4) {
         for (col in 0 until 4) {
            var sum = 0.0
            for (i in 0 until 4) {
               sum += a[IndexUtil.index(i, 4, aOffset, col)] * b[IndexUtil.index(row, 4, bOffset, i)]
            }
            output[IndexUtil.index(row, 4, outputOffset, col)] = sum
         }
      }
   }

   /**
    * Copy 12 values of a 4×4 double matrix into a float array, transposing rows and columns.
    */
   fun copyMatrixToFloat(
      src: DoubleArray,
      srcOffset: Int,
      dst: FloatArray,
      dstOffset: Int,
   ) {
      // Only 12 values are written (3 × 4). The source index swaps i and j, and the fourth set of
      // source values is dropped.
      for (i in 0 until 3) {
         for (j in 0 until 4) {
            dst[IndexUtil.index(i, 4, dstOffset, j)] = src[IndexUtil.index(j, 4, srcOffset, i)].toFloat()
         }
      }
   }

   fun buildTransform(
      scaleScalar: Double,
      rotation: DoubleArray,
      translation: DoubleArray,
      defaultTranslation: DoubleArray,
   ): DoubleArray {
      // Example: scaleScalar 0.01 gives scale 1.0.
      val scale = 100.0 * scaleScalar
      val modelMatrix = DoubleArray(16)
      for (row in 0 until 3)
         for (col in 0 until 3)
            // rotation is read row-major as a 3×3 and stored column-major into the upper-left of a
            // 4×4. Elements 3, 7 and 11 stay 0.
            modelMatrix[row + col * 4] = rotation[row * 3 + col] * scale

      for (i in 0 until 3)
         // The final translation is the sum of both arrays, written to elements 12 to 14.
         modelMatrix[12 + i] = translation[i] + defaultTranslation[i]

      modelMatrix[15] = 1.0
      return modelMatrix
   }
}
