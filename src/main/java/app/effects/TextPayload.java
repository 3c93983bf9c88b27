/*
 * A FaceMeshUtils variant that carries one string of text.
 */
package app.effects;

public final class TextPayload extends FaceMeshUtils {
    public final String text;

    public TextPayload(String text) {
        this.text = text;
    }
}
