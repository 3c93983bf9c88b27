/*
 * Errors subtype holding one string, fixed at construction.
 */
package app.effects;

public final class TextSource extends Errors {
    public final String text;

    public TextSource(String text) {
        this.text = text;
    }
}
