package app.effects

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class ZoneRenderer {
   var maskProgram: Int = 0
   var blendProgram: Int = 0
   var zoneProgram: Int = 0
   var finalProgram: Int = 0
   val textures: IntArray = IntArray(2)
   var pingIndex: Int = 0
   val framebuffers: IntArray = IntArray(2)
   var lastMask: Boolean = false
   var nextMode: Int = 0
   var savedMode: Int = 0
   var sourceTexture: Int = 0
   var maskFramebuffer: Int = 0
   var outputTexture: Int = 0
   var targetFramebuffer: Int = 0
   var outputFramebuffer: Int = 0
   /** outputFramebuffer's texture: the finished mask the stylizer samples. */
   var maskTexture: Int = 0
   /** The overlay mesh's vertices (x, y, weight), uploaded by the caller each frame. */
   var overlayBuffer: Int = 0
   var vertexBuffer: Int = 0
   val vertexData: FloatBuffer = ByteBuffer.allocateDirect(1760).order(ByteOrder.nativeOrder()).asFloatBuffer()
   val defaultBounds = floatArrayOf(0.5f, 0.5f, 0.001f, 0.001f)
   var dashOffsetsLocation: Int = -1
   var maskSamplerLocation: Int = -1
   var sourceSamplerLocation: Int = -1
   var dashScalesLocation: Int = -1
   var dashSizeLocation: Int = -1
   var dashRectLocation: Int = -1
   var strengthLocation: Int = -1
   var edgeLocation: Int = -1
   var mvpLocation: Int = -1
   var projectionLocation: Int = -1
   var uvAttribute: Int = -1
   var edgeUvAttribute: Int = -1
   var blendSamplerLocation: Int = -1
   var tintLocation: Int = -1
   var positionAttribute: Int = -1
   var edgeAttribute: Int = -1
   var colorLocation: Int = -1
   var matrixLocation: Int = -1
   var matrix2Location: Int = -1
   var filterSamplerLocation: Int = -1
   var offsetLocation: Int = -1
   var directionLocation: Int = -1

   fun render(
      source: Int,
      zone: BalanceTables,
      maskBuffer: Int,
      basicTables: ArrayList<DrawCall>,
      attribOffset: Int,
      forceUpdate: Boolean
   ) {
      val table = zone.table
      val hasWeights = zone.ready
      // The mask pass runs only when forced or when zone.ready differs from the last pass.
      // Otherwise the texture at pingIndex is reused as it stands.
      if (forceUpdate || hasWeights != lastMask) {
         // Ping-pong: the pass renders into the framebuffer at the other index while sampling
         // textures[pingIndex] on unit 1. This way it never reads and writes the same slot.
         val index = 1 - pingIndex
         GLES20.glBindFramebuffer(36160, framebuffers[index])
         GLES20.glViewport(0, 0, 9, 1)
         // 3042 is GL_BLEND. Disabling it makes the mask pass overwrite the target instead of
         // mixing with it, and nothing here re-enables it.
         GLES20.glDisable(3042)
         GLES20.glUseProgram(maskProgram)
         Errors.bindVertexAttribs(mvpLocation, projectionLocation, attribOffset)
         GLES20.glActiveTexture(33984)
         GLES20.glBindTexture(3553, source)
         GLES20.glUniform1i(maskSamplerLocation, 0)
         GLES20.glActiveTexture(33985)
         GLES20.glBindTexture(3553, textures[pingIndex])
         GLES20.glUniform1i(sourceSamplerLocation, 1)
         if (hasWeights) {
            GLES20.glUniform2fv(dashScalesLocation, 9, zone.upperPoints, 0)
            GLES20.glUniform2fv(dashOffsetsLocation, 9, zone.lowerPoints, 0)
            val dashSize = zone.normalizedAxis
            GLES20.glUniform2f(dashSizeLocation, dashSize[0], dashSize[1])
            val dashRect = zone.cheeks
            GLES20.glUniform4f(dashRectLocation, dashRect[0], dashRect[1], dashRect[2], dashRect[3])
         }
         GLES20.glUniform1f(strengthLocation, if (hasWeights) 1.0f else 0.0f)
         // lastMask still holds the previous state here because it is updated only after the draw.
         // So edge is 1 only when weights are present now and were present on the previous mask
         // pass.
         GLES20.glUniform1f(edgeLocation, (if (hasWeights) 1.0f else 0.0f) * (if (lastMask) 1.0f else 0.0f))
         GLES20.glDrawArrays(5, 0, 4)
         // The swap happens after the draw so that unit 1 above sampled the previous result. Later
         // steps read the new one through pingIndex.
         pingIndex = index
         lastMask = hasWeights
      }
      GLES20.glBindFramebuffer(36160, maskFramebuffer)
      GLES20.glViewport(0, 0, 128, 128)
      GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
      // glClear honours the colour mask, so the full mask restored at the end of the weighted
      // branch is what lets this clear reach every channel on the next frame.
      GLES20.glClear(16384)
      if (hasWeights) {
         // defaultBounds keeps its initial values only until the first frame that has weights;
         // after that it holds the last zone.bounds.
         System.arraycopy(zone.bounds, 0, defaultBounds, 0, 4)
         GLES20.glUseProgram(zoneProgram)
         val params = zone.maskTransform
         GLES20.glUniform4f(colorLocation, params[0], params[1], params[2], params[3])
         GLES20.glBindBuffer(34962, maskBuffer)
         GLES20.glEnableVertexAttribArray(positionAttribute)
         // 12-byte stride: two position floats, then one edge float at byte offset 8.
         GLES20.glVertexAttribPointer(positionAttribute, 2, 5126, false, 12, 0)
         GLES20.glEnableVertexAttribArray(edgeAttribute)
         GLES20.glVertexAttribPointer(edgeAttribute, 1, 5126, false, 12, 8)
         // The collar-free draw calls below write only the red channel.
         GLES20.glColorMask(true, false, false, false)
         val tablesSize = basicTables.size
         for (idx in 0 until tablesSize) {
            val call = basicTables[idx]
            if (call.name != "collar") {
               GLES20.glDrawArrays(call.mode, call.first, call.count)
            }
         }
         GLES20.glDisableVertexAttribArray(positionAttribute)
         GLES20.glDisableVertexAttribArray(edgeAttribute)
         vertexData.position(0)
         // vertexData holds 1760 bytes, which is 440 floats. A table longer than that makes put
         // throw BufferOverflowException.
         vertexData.put(table, 0, table.size)
         vertexData.position(0)
         GLES20.glBindBuffer(34962, vertexBuffer)
         // The upload size is in bytes, so table.size floats times 4.
         GLES20.glBufferSubData(34962, 0, table.size * 4, vertexData)
         GLES20.glUseProgram(blendProgram)
         GLES20.glActiveTexture(33984)
         GLES20.glBindTexture(3553, textures[pingIndex])
         GLES20.glUniform1i(blendSamplerLocation, 0)
         val tint = zone.axis
         GLES20.glUniform2f(tintLocation, tint[0], tint[1])
         GLES20.glEnableVertexAttribArray(uvAttribute)
         // 16-byte stride: uv at bytes 0 to 7 and edgeUv at bytes 8 to 15.
         GLES20.glVertexAttribPointer(uvAttribute, 2, 5126, false, 16, 0)
         GLES20.glEnableVertexAttribArray(edgeUvAttribute)
         GLES20.glVertexAttribPointer(edgeUvAttribute, 2, 5126, false, 16, 8)
         // Five strips of 22 vertices each, starting at zone.B_OFF[i]. Each strip writes only
         // the channels enabled by B_LEFT, B_RIGHT and B_INV for that index, and alpha is never
         // written.
         for (i in 0 until 5) {
            GLES20.glColorMask(zone.B_LEFT[i], zone.B_RIGHT[i], zone.B_INV[i], false)
            GLES20.glDrawArrays(5, zone.B_OFF[i], 22)
         }
         GLES20.glColorMask(true, true, true, true)
         GLES20.glDisableVertexAttribArray(uvAttribute)
         GLES20.glDisableVertexAttribArray(edgeUvAttribute)
      }
      // Two directional passes: horizontal, then vertical.
      GLES20.glUseProgram(finalProgram)
      Errors.bindVertexAttribs(matrixLocation, matrix2Location, attribOffset)
      GLES20.glActiveTexture(33984)
      GLES20.glUniform1i(filterSamplerLocation, 0)
      // 7.8125E-3 is 1/128, one texel of the 128×128 target set above.
      GLES20.glUniform2f(offsetLocation, 7.8125E-3f, 7.8125E-3f)
      GLES20.glBindFramebuffer(36160, targetFramebuffer)
      GLES20.glBindTexture(3553, sourceTexture)
      GLES20.glUniform2f(directionLocation, 1.0f, 0.0f)
      GLES20.glDrawArrays(5, 0, 4)
      GLES20.glBindFramebuffer(36160, outputFramebuffer)
      GLES20.glBindTexture(3553, outputTexture)
      GLES20.glUniform2f(directionLocation, 0.0f, 1.0f)
      GLES20.glDrawArrays(5, 0, 4)
      savedMode = nextMode
   }

   /** Links the four passes from their shader files ([read] takes a file name) and makes their targets and buffers; render thread. */
   fun setup(read: (String) -> String) {
      val quad = read("vertex.glsl")
      maskProgram = Errors.linkProgram(quad, read("zone_stats_frag.glsl"))
      zoneProgram = Errors.linkProgram(read("zone_vert.glsl"), read("zone_frag.glsl"))
      blendProgram = Errors.linkProgram(read("zone_brow_vert.glsl"), read("zone_brow_frag.glsl"))
      finalProgram = Errors.linkProgram(quad, read("zone_blur_frag.glsl"))
      mvpLocation = GLES20.glGetAttribLocation(maskProgram, "aPosition")
      projectionLocation = GLES20.glGetAttribLocation(maskProgram, "aTexCoord")
      maskSamplerLocation = GLES20.glGetUniformLocation(maskProgram, "uFrame")
      sourceSamplerLocation = GLES20.glGetUniformLocation(maskProgram, "uPrev")
      dashScalesLocation = GLES20.glGetUniformLocation(maskProgram, "uUpper")
      dashOffsetsLocation = GLES20.glGetUniformLocation(maskProgram, "uLower")
      dashSizeLocation = GLES20.glGetUniformLocation(maskProgram, "uAxis")
      dashRectLocation = GLES20.glGetUniformLocation(maskProgram, "uCheeks")
      strengthLocation = GLES20.glGetUniformLocation(maskProgram, "uStrength")
      edgeLocation = GLES20.glGetUniformLocation(maskProgram, "uBlend")
      positionAttribute = GLES20.glGetAttribLocation(zoneProgram, "aPosition")
      edgeAttribute = GLES20.glGetAttribLocation(zoneProgram, "aWeight")
      colorLocation = GLES20.glGetUniformLocation(zoneProgram, "uTransform")
      uvAttribute = GLES20.glGetAttribLocation(blendProgram, "aPosition")
      edgeUvAttribute = GLES20.glGetAttribLocation(blendProgram, "aPoint")
      blendSamplerLocation = GLES20.glGetUniformLocation(blendProgram, "uStats")
      tintLocation = GLES20.glGetUniformLocation(blendProgram, "uStep")
      matrixLocation = GLES20.glGetAttribLocation(finalProgram, "aPosition")
      matrix2Location = GLES20.glGetAttribLocation(finalProgram, "aTexCoord")
      filterSamplerLocation = GLES20.glGetUniformLocation(finalProgram, "uSrc")
      offsetLocation = GLES20.glGetUniformLocation(finalProgram, "uTexel")
      directionLocation = GLES20.glGetUniformLocation(finalProgram, "uDirection")
      for (i in 0 until 2) {
         textures[i] = Errors.createTexture(9, 1)
         framebuffers[i] = Errors.createFramebuffer(textures[i])
      }
      // Mask, horizontal blur, vertical blur: each pass samples the one before, never its own target.
      sourceTexture = Errors.createTexture(128, 128)
      maskFramebuffer = Errors.createFramebuffer(sourceTexture)
      outputTexture = Errors.createTexture(128, 128)
      targetFramebuffer = Errors.createFramebuffer(outputTexture)
      maskTexture = Errors.createTexture(128, 128)
      outputFramebuffer = Errors.createFramebuffer(maskTexture)
      val ids = IntArray(2)
      GLES20.glGenBuffers(2, ids, 0)
      vertexBuffer = ids[0]
      overlayBuffer = ids[1]
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer)
      GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 1760, null, GLES20.GL_DYNAMIC_DRAW)
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
   }

   /** Frees what [setup] made; render thread. */
   fun release() {
      for (program in intArrayOf(maskProgram, zoneProgram, blendProgram, finalProgram)) GLES20.glDeleteProgram(program)
      GLES20.glDeleteFramebuffers(5, intArrayOf(framebuffers[0], framebuffers[1], maskFramebuffer, targetFramebuffer, outputFramebuffer), 0)
      GLES20.glDeleteTextures(5, intArrayOf(textures[0], textures[1], sourceTexture, outputTexture, maskTexture), 0)
      GLES20.glDeleteBuffers(2, intArrayOf(vertexBuffer, overlayBuffer), 0)
   }
}
