/*
 * Holds a mesh's position and normal arrays and its source, together with mutable display state.
 * The constructor keeps the given position and normal array references and starts mode at
 * "always", display at "show" and slot at -1. Every other field keeps its Java default of null, 0
 * or false.
 */
package app.effects;

import geometry.MeshShape;

public final class BasisVectors {
    public static final double[] SIX_POINT_MODEL = {
            0.0, -4.268, 5.312,
    };
    public final float[] positions;
    public final float[] normals;
    public final MeshSource source;
    public String mode;
    public String display;
    public int slot;
    public int index;
    public boolean enabled;
    public MeshShape shape;
    public MaterialParams occluder;
    public float scale;
    public com.google.android.gms.internal.auth.d0_2 image;
    public CacheEntry entry;
    public double weight;

    public BasisVectors(float[] positions, short[] indices, float[] normals, MeshSource source) {
        this.positions = positions;
        this.normals = normals;
        this.source = source;
        mode = "always";
        display = "show";
        slot = -1;
    }
}
