/*
 * Holds two vertex indices and a Vertex, all fixed at construction.
 */
package app.effects;

public final class TriangleRef {
    public final int v0, v1;
    public final Vertex mesh;

    public TriangleRef(int v0, int v1, Vertex mesh) {
        this.v0 = v0;
        this.v1 = v1;
        this.mesh = mesh;
    }
}
