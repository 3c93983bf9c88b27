// Stands in for flutter_webrtc's EglUtils: the root EGL context every WebRTC renderer shares, made once.
package com.cloudwebrtc.webrtc.utils;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

import org.webrtc.EglBase;
import org.webrtc.EglBase14;

public final class EglUtils {
    private static EglBase14.Context root;

    public static synchronized EglBase.Context getRootEglBaseContext() {
        if (root == null) {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            int[] attributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
            int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            // Makes a bare EGL14 context; the plugin instead creates an EglBase and returns its
            // context.
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
            root = () -> context;
        }
        return root;
    }
}
