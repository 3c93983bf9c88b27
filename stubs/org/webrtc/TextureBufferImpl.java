// Stand-in for webrtc-sdk's TextureBufferImpl: a GL texture frame; I420 conversion runs on the
// texture's thread through its YuvConverter.
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private final Type type;
    private final int id;
    private final Matrix transformMatrix;
    private final Handler toI420Handler;
    private final YuvConverter yuvConverter;
    private final RefCount refCount;

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix, Handler toI420Handler,
            YuvConverter yuvConverter, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.id = id;
        this.transformMatrix = transformMatrix;
        this.toI420Handler = toI420Handler;
        this.yuvConverter = yuvConverter;
        this.refCount = new RefCount(releaseCallback);
    }

    @Override public Type getType() { return type; }

    @Override public int getTextureId() { return id; }

    @Override public Matrix getTransformMatrix() { return transformMatrix; }

    @Override public int getWidth() { return width; }

    @Override public int getHeight() { return height; }

    @Override
    public VideoFrame.I420Buffer toI420() {
        if (toI420Handler.getLooper() == Looper.myLooper()) return yuvConverter.convert(this);
        VideoFrame.I420Buffer[] out = new VideoFrame.I420Buffer[1];
        CountDownLatch done = new CountDownLatch(1);
        toI420Handler.post(() -> {
            out[0] = yuvConverter.convert(this);
            done.countDown();
        });
        try {
            // Waits at most three seconds and then returns null if the conversion has not
            // finished; the library blocks on the handler until the conversion completes.
            done.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return out[0];
    }

    @Override public void retain() { refCount.retain(); }

    @Override public void release() { refCount.release(); }
}
