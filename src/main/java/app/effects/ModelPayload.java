/*
 * A FaceMeshUtils variant that carries an EffectConfig.
 */
package app.effects;

public final class ModelPayload extends FaceMeshUtils {
    public final EffectConfig config;

    public ModelPayload(EffectConfig config) {
        this.config = config;
    }
}
