package app.camera2;

import app.capture.FrameAnalyzer;
import app.capture.ImageFrame;
import app.effects.BeautyRenderer;
import app.effects.InputGeometry;
import app.effects.LensFacing;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.Objects;

/**
 * The image analysis consumer. For each camera frame it:
 *   1. records when the first frame of the new lens arrives after a lens switch;
 *   2. ignores frames that belong to the outgoing camera during a lens switch;
 *   3. publishes the lens geometry to the renderer when it changes;
 *   4. converts the frame to a Bitmap and hands it to the renderer.
 */
public final class FrameListener implements FrameAnalyzer {
    public final CameraController owner;
    public final LensFacing facing;

    public FrameListener(CameraController owner, LensFacing facing) {
        this.owner = owner;
        this.facing = facing;
    }

    @Override
    public void analyze(ImageFrame image) {
        CameraController controller = owner;
        LensFacing lens = facing;
        try {
            int rotation = image.imageInfo.rotationDegrees();
            // Records only the first matching frame after a switch, because lensSwitchEnd is 0
            // only until then. ReadinessPoller waits 250 ms after this time.
            if (controller.lensSwitchStart > 0L && controller.lensSwitchEnd == 0L && lens == controller.lensFacing) {
                controller.lensSwitchEnd = SystemClock.elapsedRealtime();
                Objects.toString(lens);
            }
            // Frames from a lens other than the current one are closed and dropped, which returns
            // their buffer.
            if (lens != controller.lensFacing) {
                // stale analysis frame from the outgoing camera
                image.close();
                return;
            }
            if (!controller.paused) {
                controller.paused = true;
            }
            // The geometry is rebuilt only when the rotation or the lens changes.
            if (rotation != controller.rotationDegrees || lens != controller.currentLens) {
                controller.rotationDegrees = rotation;
                controller.currentLens = lens;
                BeautyRenderer renderer = controller.renderer;
                InputGeometry geometry = new InputGeometry(rotation, lens);
                InputGeometry current = renderer.inputGeometry;
                // geometryChanged is raised only when the geometry really differs from the one already
                // published.
                if (current == null || current.rotationDegrees != geometry.rotationDegrees
                        || current.mirrored != geometry.mirrored || current.lensFacing != geometry.lensFacing) {
                    renderer.inputGeometry = geometry;
                    renderer.geometryChanged = true;
                }
            }
            controller.analyzeLuma(image);
            Bitmap input = controller.toBitmap(image);
            BeautyRenderer renderer = controller.renderer;
            // Integer division by 1,000,000: a timestamp of 2,500,000,123 becomes 2500.
            BeautyRenderer.analyze(renderer, input, rotation, image.width, image.cropRect().left,
                    image.imageInfo.timestamp() / 1000000);
        } catch (Throwable e) {
            image.close();
            return;
        }
        image.close();
    }
}
