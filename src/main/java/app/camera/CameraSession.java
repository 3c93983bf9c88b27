/*
 * Asynchronous camera session contract. Most operations start work and return a kotlinx Deferred
 * for the caller to await: opening capture, building and applying requests, configuring outputs,
 * zoom, repeating requests, 3A locking and torch control. selectSizes answers synchronously,
 * runPending returns a plain Object, and close releases the session.
 */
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
    kotlinx.coroutines.Deferred setZoom(int percent);
    Object runPending(kotlin.coroutines.jvm.internal.SuspendLambda block);
    kotlinx.coroutines.Deferred submitRequest(CaptureRequestKeys keys, Map request);
    kotlinx.coroutines.Deferred startRepeating(List outputs);
    kotlinx.coroutines.Deferred stopRepeating();
    kotlinx.coroutines.Deferred lock3A(List previewRateRanges, List supportedExposureCompensationRange, List extendedSceneModeCaptureStages, androidx.camera.camera2.pipe.Lock3ABehavior lockBehavior, androidx.camera.camera2.pipe.AeMode aeMode, long timeoutSeconds);

    kotlinx.coroutines.Deferred setTorch(boolean on, Set processes);

    void close();
    /**
     * Convenience entry that builds the request at SessionDefaults.DEFAULT_MODE, the OPTIONAL
     * option priority. This path therefore always passes a non-null override.
     */
    static kotlinx.coroutines.Deferred createSession(CameraSession session, Map spec) {
        return session.buildRequest(spec, SessionDefaults.DEFAULT_MODE);
    }
}
