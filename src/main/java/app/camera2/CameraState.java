/*
 * Groups the objects and mutable settings for one lens's effects pipeline, and collaborators read
 * and write its public fields directly. The capturer, overlay and baseLook fields are volatile, so
 * a replacement made on one thread is seen by others. The value maps and the other plain fields
 * have no synchronization of their own. The constructor binds a callback to the plugin and this
 * state, starts with empty tone, region and reshape maps, and turns effects on.
 */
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
    public final BeautyRenderer renderer;
    public final GlRenderThread renderThread;
    public final CameraController owner;
    public final TextureRegistry.SurfaceProducer textureProducer;
    public final d0_2 callback;
    public Bitmap lutBitmap;
    public float[] blushColor;
    public float[] lipTint;
    public volatile Capturer capturer;
    public volatile EffectConfig overlay;
    public volatile EffectConfig baseLook;
    public final HashMap<String, Float> toneValues;
    public final HashMap<String, Float> regionValues;
    public final HashMap<String, Float> reshapeValues;
    public boolean enabled;
    public String lutName;

    /**
     * The plugin argument is used only to build the callback; the owner field is taken from the
     * controller argument.
     */
    public CameraState(EffectsPlugin owner, BeautyRenderer renderer, GlRenderThread renderThread,
                CameraController controller, TextureRegistry.SurfaceProducer surface) {
        this.renderer = renderer;
        this.renderThread = renderThread;
        this.owner = controller;
        this.textureProducer = surface;
        this.callback = new d0_2(11, owner, this);
        this.toneValues = new HashMap<>();
        this.regionValues = new HashMap<>();
        this.reshapeValues = new HashMap<>();
        // A new state starts with effects on, and only setEnabled changes this afterwards.
        this.enabled = true;
    }

    public BeautyRenderer getRenderer() { return renderer; }
    /**
     * Clearing the bitmap and clearing the name are separate calls, so callers must clear both to
     * drop a LUT fully.
     */
    public void clearLutBitmap() { this.lutBitmap = null; }
    public void clearLutName() { this.lutName = null; }
    public void clearBaseLook() { this.baseLook = null; }
    public void setEnabled(boolean v) { this.enabled = v; }
}
