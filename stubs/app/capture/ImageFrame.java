// Stand-in for CameraX's analysis image (an ImageProxy implementation, under the name the app's
// merged classes use): RGBA planes, size, crop and rotation/timestamp info.
package app.capture;

import android.graphics.Rect;
import androidx.camera.core.ImageProxy;
import java.nio.ByteBuffer;

public class ImageFrame implements ImageProxy {
    public final FrameInfo imageInfo;
    public final int width;
    public final int height;
    private final int format;
    private final PlaneProxy[] planes;
    private final Rect cropRect;
    private final Runnable onClose;
    private boolean closed;

    public ImageFrame(int width, int height, int format, ByteBuffer rgba, int rowStride, Rect cropRect,
            FrameInfo info, Runnable onClose) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.imageInfo = info;
        this.cropRect = cropRect;
        this.onClose = onClose;
        // Always one plane with pixel stride 4, whatever format is passed; CameraX YUV_420_888
        // images carry three planes.
        this.planes = new PlaneProxy[] {new Plane(rgba, rowStride, 4)};
    }

    @Override public PlaneProxy[] getPlanes() { return planes; }

    @Override public int getWidth() { return width; }

    @Override public int getHeight() { return height; }

    @Override public int getFormat() { return format; }

    public Rect cropRect() { return getCropRect(); }

    @Override public Rect getCropRect() { return new Rect(cropRect); }

    /** Gives the buffer back to the camera; later calls do nothing. */
    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        if (onClose != null) onClose.run();
    }

    /** Rotation needed to show the image upright, and the sensor timestamp in nanoseconds. */
    public record FrameInfo(int rotationDegrees, long timestamp) {}

    private record Plane(ByteBuffer buffer, int rowStride, int pixelStride) implements PlaneProxy {
        @Override public int getRowStride() { return rowStride; }

        @Override public int getPixelStride() { return pixelStride; }

        @Override public ByteBuffer getBuffer() { return buffer.duplicate(); }
    }
}
