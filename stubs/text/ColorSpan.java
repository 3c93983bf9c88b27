// Stand-in for a media3 custom text span (renamed): foreground and background colours with flags.
package text;

public final class ColorSpan {
    public static final String KEY_FG = "0";
    public static final String KEY_BG = "1";
    public static final String KEY_FLAGS = "2";

    public final int foregroundColor;
    public final int backgroundColor;
    public final int flags;

    public ColorSpan(int foregroundColor, int backgroundColor, int flags) {
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.flags = flags;
    }
}
