// Stand-in for media3's default extractor settings (renamed).
package media;

public final class Defaults {
    private Defaults() {}

    public static final int EXTRACTOR_FLAGS = 0;
}
