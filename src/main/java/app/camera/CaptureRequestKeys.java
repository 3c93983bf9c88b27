/*
 * Immutable pair that submitRequest in CameraRequestControl reads to pick one capture's template
 * and tag.
 */
package app.camera;

/** The request template of a still capture and the tag its result is reported under. */
public final class CaptureRequestKeys {
    public final int template;
    public final Object tag;

    public CaptureRequestKeys(int template, Object tag) {
        this.template = template;
        this.tag = tag;
    }
}
