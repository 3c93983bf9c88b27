// Stand-in for a media3 custom text span (renamed): a link target.
package text;

public final class LinkSpan {
    public static final String KEY_URL = "0";

    public final String url;

    public LinkSpan(String url) {
        this.url = url;
    }
}
