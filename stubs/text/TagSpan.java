// Stand-in for a media3 custom text span (renamed): a named tag with a value.
package text;

public final class TagSpan {
    public static final String KEY_NAME = "0";
    public static final String KEY_VALUE = "1";

    public final String tag;
    public final int value;

    public TagSpan(String tag, int value) {
        this.tag = tag;
        this.value = value;
    }
}
