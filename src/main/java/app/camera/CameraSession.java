package app.camera;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface CameraSession {

    M7.J_2 openCapture();

    M7.J_2 buildRequest(Map spec, R.c0_2 override);

    M7.J_2 configureOutputs(List outputConfigs, List surfaces, List unconfiguredConfigs);

    M7.J_2 applyRequest(Map fresh, ParameterType type, R.c0_2 override);
    List selectSizes(ArrayList sizes, int avcPriority, int stabilizationMode, int effectMode);
    M7.J_2 setZoom(int low);
    Object runPending(t7.i_2 block);
    M7.J_2 submitRequest(CaptureRequestKeys eos, Map request);
    M7.J_2 startRepeating(List p);
    M7.J_2 stopRepeating();
    M7.J_2 reprocess(List previewRateRanges, List supportedExposureCompensationRange, List extendedSceneModeCaptureStages, E.c0_2 params, E.a_2 image, long timeoutSeconds);

    M7.J_2 setTorch(boolean retryOnFailure, Set processes);

    void close();
    /**
     * Builds a request from spec using the default OPTIONAL mode; a null session throws
     * NullPointerException.
     */
    static M7.J_2 createSession(CameraSession session, Map spec) {
        ParameterType type = ParameterType.SESSION_CONFIG;
        return session.buildRequest(spec, SessionDefaults.DEFAULT_MODE);
    }
}
