package app.effects;

public final class DrawItem {
    public boolean faceLayer;
    public int vertexBuffer;
    public int vertexCount;
    public final int group;
    public int indexBuffer;
    public int indexCount;
    public final int nodeIndex;
    public final int matcapTexture;
    public final float[] color;
    public float[] jointMatrices;
    public final MaterialSettings material;
    public final int texture;
    public final int morphTexW;
    public float[] morphWeights;
    public boolean matcap;
    public int textureOverride;
    public boolean opacityApplies;
    public MaterialParams params;
    public float depthOffset;
    public SoftBody skinNode;
    public int morphCount;
    public int jointCount;

    /**
     * Starts with one joint and with empty, non-null joint and morph-weight arrays; faceLayer and
     * matcap start false. The group, node, matcap texture, colour, material, texture and morph
     * texture width are fixed, while buffers, counts and flags can change.
     */
    public DrawItem(int group, int nodeIndex, int matcapTexture, float[] color, MaterialSettings material, int texture,
                     int morphTexW) {
        this.group = group;
        this.nodeIndex = nodeIndex;
        this.matcapTexture = matcapTexture;
        this.color = color;
        this.material = material;
        this.texture = texture;
        this.morphTexW = morphTexW;
        jointCount = 1;
        jointMatrices = new float[0];
        morphWeights = new float[0];
    }
}
