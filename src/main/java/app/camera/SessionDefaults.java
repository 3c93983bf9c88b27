/*
 * Shared constants. DEFAULT_MODE is the OPTIONAL priority that CameraSession.createSession passes
 * to buildRequest.
 */
package app.camera;

import t4.c3_2;

public abstract class SessionDefaults {
    public static final L7.b_2 DEFAULT_SPEC = c3_2.b(0);
    public static final androidx.camera.core.impl.Config.OptionPriority DEFAULT_MODE = androidx.camera.core.impl.Config.OptionPriority.OPTIONAL;
}
