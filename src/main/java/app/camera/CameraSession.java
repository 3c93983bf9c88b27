package app.camera;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface CameraSession {

    kotlinx.coroutines.Deferred openCapture();

    kotlinx.coroutines.Deferred buildRequest(Map spec, androidx.camera.core.impl.Config.OptionPriority override);

    kotlinx.coroutines.Deferred configureOutputs(List outputConfigs, List surfaces, List unconfiguredConfigs);

    kotlinx.coroutines.Deferred applyRequest(Map fresh, ParameterType type, androidx.camera.core.impl.Config.OptionPriority override);
    List selectSizes(ArrayList sizes, int avcPriority, int stabilizationMode, int effectMode);
    kotlinx.coroutines.Deferred setZoom(int low);
    Object runPending(kotlin.coroutines.jvm.internal.SuspendLambda block);
    kotlinx.coroutines.Deferred submitRequest(CaptureRequestKeys eos, Map request);
    kotlinx.coroutines.Deferred startRepeating(List p);
    kotlinx.coroutines.Deferred stopRepeating();
    kotlinx.coroutines.Deferred reprocess(List previewRateRanges, List supportedExposureCompensationRange, List extendedSceneModeCaptureStages, androidx.camera.camera2.pipe.Lock3ABehavior params, androidx.camera.camera2.pipe.AeMode image, long timeoutSeconds);

    kotlinx.coroutines.Deferred setTorch(boolean retryOnFailure, Set processes);

    void close();
    /**
     * Builds a request from spec using the default OPTIONAL mode; a null session throws
     * NullPointerException.
     */
    static kotlinx.coroutines.Deferred createSession(CameraSession session, Map spec) {
        ParameterType type = ParameterType.SESSION_CONFIG;
        return session.buildRequest(spec, SessionDefaults.DEFAULT_MODE);
    }
}
