/*
 * Renders a face-zone mask in GL passes each frame and leaves the result in maskTexture. A small
 * 9×1 stats pass runs only when forced or when weight readiness flips, and it ping-pongs between
 * two textures so it can read its own previous output. The mask pass then paints the zone mesh and
 * five brow strips into a 128×128 target, sampling those stats. Two blur passes then smooth the
 * mask, first horizontally and then vertically. setup must run on a thread with a current GL
 * context before render, and release frees the same objects.
 */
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
   /**
    * Two 9×1 stats textures used as a ping-pong pair: textures[pingIndex] holds the latest stats
    * and the other one is the next write target.
    */
   val textures: IntArray = IntArray(2)
   var pingIndex: Int = 0
   /**
    * Each framebuffer wraps the texture at the same index.
    */
   val framebuffers: IntArray = IntArray(2)
   /**
    * Records whether the last stats pass ran with weights; render compares it with zone.ready to
    * decide whether to rerun the stats pass.
    */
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
   /**
    * Direct, native-ordered staging buffer for zone.table: 1760 bytes hold 440 floats, which is 5
    * strips × 22 vertices × 4 floats, so a longer table overflows it.
    */
   val vertexData: FloatBuffer = ByteBuffer.allocateDirect(1760).order(ByteOrder.nativeOrder()).asFloatBuffer()
   val defaultBounds = floatArrayOf(0.5f, 0.5f, 0.001f, 0.001f)
   /**
    * These locations stay -1 until setup looks them up; GL ignores uniform writes to location -1.
    */
   var lowerLocation: Int = -1
   var frameSamplerLocation: Int = -1
   var prevSamplerLocation: Int = -1
   var upperLocation: Int = -1
   var axisLocation: Int = -1
   var cheeksLocation: Int = -1
   var strengthLocation: Int = -1
   var blendLocation: Int = -1
   var maskPositionAttribute: Int = -1
   var maskTexCoordAttribute: Int = -1
   var browPositionAttribute: Int = -1
   var browPointAttribute: Int = -1
   var statsSamplerLocation: Int = -1
   var stepLocation: Int = -1
   var positionAttribute: Int = -1
   var weightAttribute: Int = -1
   var transformLocation: Int = -1
   var blurPositionAttribute: Int = -1
   var blurTexCoordAttribute: Int = -1
   var filterSamplerLocation: Int = -1
   var texelLocation: Int = -1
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
      // Example: if ready stays true over many frames without force, the 9×1 pass is skipped and
      // textures[pingIndex] is reused.
      if (forceUpdate || hasWeights != lastMask) {
         // Writes into the texture that is not being read, because the shader samples
         // textures[pingIndex] as uPrev and reading and writing one texture in a pass would form a
         // feedback loop.
         val index = 1 - pingIndex
         GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[index])
         GLES20.glViewport(0, 0, 9, 1)
         // Disabling blending makes the mask pass overwrite the target instead of mixing with it,
         // and nothing here re-enables it.
         GLES20.glDisable(GLES20.GL_BLEND)
         GLES20.glUseProgram(maskProgram)
         Errors.bindVertexAttribs(maskPositionAttribute, maskTexCoordAttribute, attribOffset)
         GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, source)
         GLES20.glUniform1i(frameSamplerLocation, 0)
         GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[pingIndex])
         GLES20.glUniform1i(prevSamplerLocation, 1)
         // Without weights these uniforms are not set, so they keep the values from the last call
         // that set them.
         if (hasWeights) {
            GLES20.glUniform2fv(upperLocation, 9, zone.upperPoints, 0)
            GLES20.glUniform2fv(lowerLocation, 9, zone.lowerPoints, 0)
            val axis = zone.normalizedAxis
            GLES20.glUniform2f(axisLocation, axis[0], axis[1])
            val cheeks = zone.cheeks
            GLES20.glUniform4f(cheeksLocation, cheeks[0], cheeks[1], cheeks[2], cheeks[3])
         }
         GLES20.glUniform1f(strengthLocation, if (hasWeights) 1.0f else 0.0f)
         // Blend is 1 only if weights exist now and existed last time, so the first ready frame
         // after a gap gets 0.
         GLES20.glUniform1f(blendLocation, (if (hasWeights) 1.0f else 0.0f) * (if (lastMask) 1.0f else 0.0f))
         GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
         // The flip happens only after drawing, so the later passes this frame sample the stats
         // just written.
         pingIndex = index
         lastMask = hasWeights
      }
      // The mask target is cleared to opaque black every frame even without weights, so in that
      // case the blur runs on a blank mask.
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, maskFramebuffer)
      GLES20.glViewport(0, 0, 128, 128)
      GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
      if (hasWeights) {
         // defaultBounds keeps its initial values only until the first frame that has weights;
         // after that it holds the last zone.bounds.
         System.arraycopy(zone.bounds, 0, defaultBounds, 0, 4)
         GLES20.glUseProgram(zoneProgram)
         val params = zone.maskTransform
         GLES20.glUniform4f(transformLocation, params[0], params[1], params[2], params[3])
         GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, maskBuffer)
         GLES20.glEnableVertexAttribArray(positionAttribute)
         // 12-byte stride: two position floats, then one weight float at byte offset 8.
         GLES20.glVertexAttribPointer(positionAttribute, 2, GLES20.GL_FLOAT, false, 12, 0)
         GLES20.glEnableVertexAttribArray(weightAttribute)
         GLES20.glVertexAttribPointer(weightAttribute, 1, GLES20.GL_FLOAT, false, 12, 8)
         // Only the red channel receives the mesh weights.
         GLES20.glColorMask(true, false, false, false)
         val tablesSize = basicTables.size
         for (idx in 0 until tablesSize) {
            val call = basicTables[idx]
            // Draw calls named "collar" are skipped; every other call draws from maskBuffer.
            if (call.name != "collar") {
               GLES20.glDrawArrays(call.mode, call.first, call.count)
            }
         }
         GLES20.glDisableVertexAttribArray(positionAttribute)
         GLES20.glDisableVertexAttribArray(weightAttribute)
         // Rewind, fill, then rewind again, because glBufferSubData reads from the buffer's
         // current position.
         vertexData.position(0)
         vertexData.put(table, 0, table.size)
         vertexData.position(0)
         GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer)
         // The size is the float count × 4 bytes: 440 floats fill exactly the 1760 bytes allocated
         // in setup.
         GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, table.size * 4, vertexData)
         GLES20.glUseProgram(blendProgram)
         GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
         // This is the stats just written if the stats pass ran this frame, and otherwise the
         // earlier stats.
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[pingIndex])
         GLES20.glUniform1i(statsSamplerLocation, 0)
         val step = zone.axis
         GLES20.glUniform2f(stepLocation, step[0], step[1])
         GLES20.glEnableVertexAttribArray(browPositionAttribute)
         // 16-byte stride: position at bytes 0 to 7 and point at bytes 8 to 15.
         GLES20.glVertexAttribPointer(browPositionAttribute, 2, GLES20.GL_FLOAT, false, 16, 0)
         GLES20.glEnableVertexAttribArray(browPointAttribute)
         GLES20.glVertexAttribPointer(browPointAttribute, 2, GLES20.GL_FLOAT, false, 16, 8)
         // Five strips of 22 vertices each, starting at zone.B_OFF[i]. Each strip writes only
         // the channels enabled by B_LEFT, B_RIGHT and B_INV for that index, and alpha is never
         // written.
         for (i in 0 until 5) {
            GLES20.glColorMask(zone.B_LEFT[i], zone.B_RIGHT[i], zone.B_INV[i], false)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, zone.B_OFF[i], 22)
         }
         // Restores full color writes so the blur passes write every channel.
         GLES20.glColorMask(true, true, true, true)
         GLES20.glDisableVertexAttribArray(browPositionAttribute)
         GLES20.glDisableVertexAttribArray(browPointAttribute)
      }
      // Two directional passes: horizontal, then vertical.
      GLES20.glUseProgram(finalProgram)
      // The blur keeps the 128×128 viewport set for the mask pass and texture unit 0, so only the
      // bound texture and direction change between the two passes.
      Errors.bindVertexAttribs(blurPositionAttribute, blurTexCoordAttribute, attribOffset)
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
      GLES20.glUniform1i(filterSamplerLocation, 0)
      // 7.8125E-3 is 1/128, which is one texel of the 128×128 targets on each axis.
      GLES20.glUniform2f(texelLocation, 7.8125E-3f, 7.8125E-3f)
      // The horizontal pass blurs the mask in sourceTexture into outputTexture.
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFramebuffer)
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceTexture)
      GLES20.glUniform2f(directionLocation, 1.0f, 0.0f)
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
      // The vertical pass blurs outputTexture into maskTexture, which holds the finished result.
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outputFramebuffer)
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTexture)
      GLES20.glUniform2f(directionLocation, 0.0f, 1.0f)
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
      savedMode = nextMode
   }

   /** Links the four passes from their shader files ([read] takes a file name) and makes their targets and buffers; render thread. */
   fun setup(read: (String) -> String) {
      // The quad vertex shader is read once and linked into both the stats program and the blur
      // program.
      val quad = read("vertex.glsl")
      maskProgram = Errors.linkProgram(quad, read("zone_stats_frag.glsl"))
      zoneProgram = Errors.linkProgram(read("zone_vert.glsl"), read("zone_frag.glsl"))
      blendProgram = Errors.linkProgram(read("zone_brow_vert.glsl"), read("zone_brow_frag.glsl"))
      finalProgram = Errors.linkProgram(quad, read("zone_blur_frag.glsl"))
      // Locations are looked up per program, so aPosition gets its own location in each of the
      // four programs.
      maskPositionAttribute = GLES20.glGetAttribLocation(maskProgram, "aPosition")
      maskTexCoordAttribute = GLES20.glGetAttribLocation(maskProgram, "aTexCoord")
      frameSamplerLocation = GLES20.glGetUniformLocation(maskProgram, "uFrame")
      prevSamplerLocation = GLES20.glGetUniformLocation(maskProgram, "uPrev")
      upperLocation = GLES20.glGetUniformLocation(maskProgram, "uUpper")
      lowerLocation = GLES20.glGetUniformLocation(maskProgram, "uLower")
      axisLocation = GLES20.glGetUniformLocation(maskProgram, "uAxis")
      cheeksLocation = GLES20.glGetUniformLocation(maskProgram, "uCheeks")
      strengthLocation = GLES20.glGetUniformLocation(maskProgram, "uStrength")
      blendLocation = GLES20.glGetUniformLocation(maskProgram, "uBlend")
      positionAttribute = GLES20.glGetAttribLocation(zoneProgram, "aPosition")
      weightAttribute = GLES20.glGetAttribLocation(zoneProgram, "aWeight")
      transformLocation = GLES20.glGetUniformLocation(zoneProgram, "uTransform")
      browPositionAttribute = GLES20.glGetAttribLocation(blendProgram, "aPosition")
      browPointAttribute = GLES20.glGetAttribLocation(blendProgram, "aPoint")
      statsSamplerLocation = GLES20.glGetUniformLocation(blendProgram, "uStats")
      stepLocation = GLES20.glGetUniformLocation(blendProgram, "uStep")
      blurPositionAttribute = GLES20.glGetAttribLocation(finalProgram, "aPosition")
      blurTexCoordAttribute = GLES20.glGetAttribLocation(finalProgram, "aTexCoord")
      filterSamplerLocation = GLES20.glGetUniformLocation(finalProgram, "uSrc")
      texelLocation = GLES20.glGetUniformLocation(finalProgram, "uTexel")
      directionLocation = GLES20.glGetUniformLocation(finalProgram, "uDirection")
      // Two 9×1 textures, the same size as the stats viewport in render.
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
      // One buffer holds the per-frame brow strip table; the other is exposed as overlayBuffer.
      val ids = IntArray(2)
      GLES20.glGenBuffers(2, ids, 0)
      vertexBuffer = ids[0]
      overlayBuffer = ids[1]
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer)
      // Allocated once at 1760 bytes with no data; render only updates it with glBufferSubData,
      // which cannot grow it. Unbinding afterwards leaves no array buffer bound.
      GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 1760, null, GLES20.GL_DYNAMIC_DRAW)
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
   }

   /** Frees what [setup] made; render thread. */
   fun release() {
      // GL ignores deletes of name 0. The fields keep the deleted names, so setup must run again
      // before the next render.
      for (program in intArrayOf(maskProgram, zoneProgram, blendProgram, finalProgram)) GLES20.glDeleteProgram(program)
      GLES20.glDeleteFramebuffers(5, intArrayOf(framebuffers[0], framebuffers[1], maskFramebuffer, targetFramebuffer, outputFramebuffer), 0)
      GLES20.glDeleteTextures(5, intArrayOf(textures[0], textures[1], sourceTexture, outputTexture, maskTexture), 0)
      GLES20.glDeleteBuffers(2, intArrayOf(vertexBuffer, overlayBuffer), 0)
   }
}
