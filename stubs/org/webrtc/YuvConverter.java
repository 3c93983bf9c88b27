// Stand-in for webrtc-sdk's YuvConverter: turns a texture frame into I420 by drawing it into a
// framebuffer and reading the pixels back (on the thread whose EGL context owns the texture).
package org.webrtc;

import android.opengl.GLES20;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class YuvConverter {
    private boolean released;

    public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer buffer) {
        if (released) throw new IllegalStateException("YuvConverter released");
        int w = buffer.getWidth();
        int h = buffer.getHeight();
        ByteBuffer rgba = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        int[] fbo = new int[1];
        GLES20.glGenFramebuffers(1, fbo, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        // The texture is attached as a plain 2D texture and read as it is, ignoring its type and
        // transform matrix; the library's converter draws it through a shader that applies both.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                buffer.getTextureId(), 0);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, fbo, 0);
        JavaI420Buffer out = JavaI420Buffer.allocate(w, h);
        ByteBuffer y = out.getDataY();
        ByteBuffer u = out.getDataU();
        ByteBuffer v = out.getDataV();
        int cw = (w + 1) / 2;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int p = (row * w + col) * 4;
                int r = rgba.get(p) & 0xFF, g = rgba.get(p + 1) & 0xFF, b = rgba.get(p + 2) & 0xFF;
                // BT.601 limited range.
                y.put(row * w + col, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if ((row & 1) == 0 && (col & 1) == 0) {
                    int c = (row / 2) * cw + col / 2;
                    u.put(c, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    v.put(c, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
        return out;
    }

    /** Frees the converter; it converts no more frames. */
    public void release() { released = true; }

    public boolean isReleased() { return released; }
}
