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
    public void analyze(ImageFrame video) {
        CameraController c = owner;
        LensFacing camera = facing;
        try {
            int rotation = video.imageInfo.rotationDegrees();
            // Records only the first matching frame after a switch, because lensSwitchEnd is 0
            // only until then. ReadinessPoller waits 250 ms after this time.
            if (c.lensSwitchStart > 0L && c.lensSwitchEnd == 0L && camera == c.lensFacing) {
                c.lensSwitchEnd = SystemClock.elapsedRealtime();
                Objects.toString(camera);
            }
            // Frames from a lens other than the current one are closed and dropped, which returns
            // their buffer.
            if (camera != c.lensFacing) {
                // stale analysis frame from the outgoing camera
                video.close();
                return;
            }
            if (!c.paused) {
                c.paused = true;
            }
            // targetIso holds the rotation degrees here. The geometry is rebuilt only when the
            // rotation or the lens changes.
            if (rotation != c.targetIso || camera != c.currentLens) {
                c.targetIso = rotation;
                c.currentLens = camera;
                BeautyRenderer s = c.settings;
                InputGeometry fg = new InputGeometry(rotation, camera);
                InputGeometry cur = s.inputGeometry;
                // geometryChanged is raised only when the geometry really differs from the one already
                // published.
                if (cur == null || cur.rotationDegrees != fg.rotationDegrees
                        || cur.mirrored != fg.mirrored || cur.lensFacing != fg.lensFacing) {
                    s.inputGeometry = fg;
                    s.geometryChanged = true;
                }
            }
            c.analyzeLuma(video);
            Bitmap input = c.toBitmap(video);
            BeautyRenderer m = c.settings;
            // Integer division by 1,000,000: a timestamp of 2,500,000,123 becomes 2500.
            BeautyRenderer.analyze(m, input, rotation, video.width, video.cropRect().left,
                    video.imageInfo.timestamp() / 1000000);
        } catch (Throwable e2) {
            video.close();
            return;
        }
        video.close();
    }
}
