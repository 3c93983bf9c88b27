/*
 * Carries one capture's parameters, request keys and torch flag; FrameSource reads all three and
 * builds per-item maps through request.
 */
package app.camera;

import java.util.HashMap;
import java.util.Map;

/** What a still capture asks of the session: request parameters, template and whether to use the torch. */
public final class SessionConfig {
    public final Map<Object, Object> parameters;
    public final CaptureRequestKeys keys;
    public final boolean torch;

    public SessionConfig(Map<Object, Object> parameters, CaptureRequestKeys keys, boolean torch) {
        this.parameters = parameters;
        this.keys = keys;
        this.torch = torch;
    }

    /** The session parameters, then the item's own, with the capture mode under "captureMode". */
    public Map<Object, Object> request(Map<?, ?> item, int captureMode) {
        Map<Object, Object> request = new HashMap<>(parameters);
        // Item entries override session parameters, and captureMode always wins: parameters {a=1},
        // item {a=2, captureMode=5} and mode 1 give {a=2, captureMode=1}.
        request.putAll(item);
        request.put("captureMode", captureMode);
        return request;
    }
}
