// Stands in for the face-landmark model backend (MediaPipe face-mesh runtime: native, not served). The model
// can't run here, so the host plays its part, as the camera stand-in delivers frames: it hands the face to
// report in `face` (478 x, y, z in pixels of the tracker's 256 x 256 buffer, y down, z on x's scale; null = no
// face), read on each call.
package app.effects;

public final class FaceLandmarkBackend implements InferenceBackend {
    /** The face the host hands the model (1434 floats), or null for none. */
    public static volatile float[] face;

    @Override
    public void h(int[] pixels, LandmarkFlags out, int pendingCount) {
        // Ignores pixels and pendingCount; landmarks come from face, not a model run.
        float[] f = face;
        out.present = f != null;
        if (f != null) System.arraycopy(f, 0, out.landmarks, 0, out.landmarks.length);
    }
}
