// Stands in for WebRTC's EglBase14: an EglBase over EGL14, whose context exposes the raw EGLContext.
package org.webrtc;

import android.opengl.EGLContext;

public interface EglBase14 extends EglBase {
    interface Context extends EglBase.Context {
        EGLContext getRawContext();
    }
}
