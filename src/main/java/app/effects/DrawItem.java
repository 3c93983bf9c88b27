package app.effects;

public final class DrawItem {
    public boolean visible;
    public int vertexStart;
    public int vertexCount;
    public final int id;
    public int indexStart;
    public int indexCount;
    public final int meshId;
    public final int primitive;
    public final float[] transform;
    public float[] uniforms;
    public final MaterialSettings material;
    public final int texture;
    public final int program;
    public float[] weights;
    public boolean culled;
    public int sortKey;
    public boolean transparent;
    public HeadOccluder occluder;
    public float depth;
    public SoftBody skin;
    public int layer;
    public int instanceCount;

    /**
     * Starts with one instance and with empty, non-null uniform and weight arrays; visible and
     * culled start false. The identity, mesh, primitive, transform, material, texture and program
     * are fixed, while ranges and flags can change.
     */
    public DrawItem(int id, int meshId, int primitive, float[] transform, MaterialSettings material, int texture,
                     int program) {
        this.id = id;
        this.meshId = meshId;
        this.primitive = primitive;
        this.transform = transform;
        this.material = material;
        this.texture = texture;
        this.program = program;
        instanceCount = 1;
        uniforms = new float[0];
        weights = new float[0];
    }
}
