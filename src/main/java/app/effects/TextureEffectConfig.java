/*
 * Immutable settings for a texture effect: kind, layer list, shader name, tint, strength, offsets,
 * step count, scales, radius and options. RenderConfig.getSignatureValues reads only kind, so the
 * other fields do not affect that signature.
 */
package app.effects;

import java.util.ArrayList;
import java.util.List;

public final class TextureEffectConfig {
    /**
     * Two fixed names in a read-only Kotlin list.
     */
    public static final List MATCAP_KEYS = kotlin.collections.CollectionsKt.listOf(new String[]{"matcap", "matcapAmount"});
    public final int kind;
    public final ArrayList layers;
    public final String shader;
    public final double[] tint;
    public final double strength;
    public final double[] offsets;
    public final int steps;
    public final double[] scales;
    public final double radius;
    public final TextureOptions options;

    /**
     * Stores each argument as given, in field order. The arrays, the layer list and the options
     * stay shared with the caller.
     */
    public TextureEffectConfig(int kind,
                        ArrayList layers,
                        String shader,
                        double[] tint,
                        double strength,
                        double[] offsets,
                        int steps,
                        double[] scales,
                        double radius,
                        TextureOptions options) {
        this.kind = kind;
        this.layers = layers;
        this.shader = shader;
        this.tint = tint;
        this.strength = strength;
        this.offsets = offsets;
        this.steps = steps;
        this.scales = scales;
        this.radius = radius;
        this.options = options;
    }
}
