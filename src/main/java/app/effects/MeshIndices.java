package app.effects;

public final class MeshIndices {
    /**
     * The array is stored by reference, not copied, so later changes made by the caller show
     * through.
     */
    public final int[] indices;
    public final ClothMaterial basis;

    public MeshIndices(int[] indices, ClothMaterial basis) {
        this.indices = indices;
        this.basis = basis;
    }
}
