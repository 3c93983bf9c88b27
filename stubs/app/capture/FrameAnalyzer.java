// Stand-in for CameraX's ImageAnalysis.Analyzer as the app's merged classes name it: it takes the
// camera's ImageFrame.
package app.capture;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

public interface FrameAnalyzer extends ImageAnalysis.Analyzer {
    void analyze(ImageFrame frame);

    @Override
    default void analyze(ImageProxy image) {
        analyze((ImageFrame) image);
    }
}
