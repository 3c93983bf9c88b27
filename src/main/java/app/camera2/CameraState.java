package app.camera2;

import app.effects.BeautyRenderer;
import app.effects.EffectConfig;
import app.effects.GlRenderThread;

import com.google.android.gms.internal.auth.d0_2;

import android.graphics.Bitmap;

import io.flutter.view.TextureRegistry;

import java.util.HashMap;

/**
 * Per-lens effects state: the renderer, its render thread, the owning controller and the
 * output surface, together with the frame and config state kept for that lens.
 */
public final class CameraState {
    public final BeautyRenderer camera;
    public final GlRenderThread sessionConfig;
    public final CameraController owner;
    public final TextureRegistry.SurfaceProducer textureProducer;
    public final d0_2 callback;
    public Bitmap lastBitmap;
    public float[] previewMatrix;
    public float[] transformMatrix;
    /**
     * Volatile, so other threads see the latest assignment. ReadinessPoller reads this several
     * times per run and checks each read for null.
     */
    public volatile Capturer device;
    public volatile EffectConfig pendingRequest;
    public volatile EffectConfig activeRequest;
    /**
     * All three maps start empty.
     */
    public final HashMap<String, Float> frameCache;
    public final HashMap<String, Float> attributeMap;
    public final HashMap<String, Float> sessionMap;
    public boolean enabled;
    public String label;

    public CameraState(EffectsPlugin owner, BeautyRenderer camera, GlRenderThread session,
                CameraController controller, TextureRegistry.SurfaceProducer surface) {
        this.camera = camera;
        this.sessionConfig = session;
        this.owner = controller;
        this.textureProducer = surface;
        this.callback = new d0_2(11, owner, this);
        this.frameCache = new HashMap<>();
        this.attributeMap = new HashMap<>();
        this.sessionMap = new HashMap<>();
        // Starts enabled. While disabled, ReadinessPoller counts the lens as ready without waiting
        // for frames.
        this.enabled = true;
    }

    public BeautyRenderer getCamera() { return camera; }
    public void clearBitmap() { this.lastBitmap = null; }
    public void clearLabel() { this.label = null; }
    public void clearActiveRequest() { this.activeRequest = null; }
    public void setEnabled(boolean v) { this.enabled = v; }
}
