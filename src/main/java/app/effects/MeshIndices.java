/*
 * Pairs an index array with a SpringChain; both are fixed at construction.
 */
package app.effects;

public final class MeshIndices {
    public final int[] indices;
    public final SpringChain basis;

    public MeshIndices(int[] indices, SpringChain basis) {
        this.indices = indices;
        this.basis = basis;
    }
}
