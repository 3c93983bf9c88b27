/*
 * PresetFailure subtype holding one ColorParams, fixed at construction.
 */
package app.effects;

public final class ScopedSource extends PresetFailure {
    public final ColorParams basis;

    public ScopedSource(ColorParams basis) {
        this.basis = basis;
    }
}
