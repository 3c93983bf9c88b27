package app.effects;

/** Runs the face-landmark model on one frame for FrameTrackingTask. */
public interface InferenceBackend {
    /**
     * Fills out.landmarks (478 x, y, z in pixels of the frame buffer, z on x's scale) and
     * out.present from an ARGB frame; may throw, which counts as a miss.
     */
    void h(int[] pixels, LandmarkFlags out, int pendingCount);
}
