// Stands in for the face-landmark model backend (MediaPipe face-mesh runtime: native, not served); it reports no face.
package app.effects;

public final class FaceLandmarkBackend implements InferenceBackend {
    @Override
    public void h(int[] pixels, LandmarkFlags out, int pendingCount) {
        out.present = false;
    }
}
