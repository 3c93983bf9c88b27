/*
 * Errors subtype holding one DataSource, fixed at construction.
 */
package app.effects;

public final class ChunkSource extends Errors {
    public final DataSource source;

    public ChunkSource(DataSource source) {
        this.source = source;
    }
}
