// Stand-in for media3's custom-span bundler: a span's range, flags and type, with its own data bundle.
package text;

import android.os.Bundle;
import android.text.Spanned;

public final class SpanUtil {
    public static final String KEY_START = "0";
    public static final String KEY_END = "1";
    public static final String KEY_FLAGS = "2";
    public static final String KEY_TYPE = "3";
    public static final String KEY_BUNDLE = "4";

    private SpanUtil() {}

    public static Bundle toBundle(Spanned spanned, Object span, int type, Bundle data) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_START, spanned.getSpanStart(span));
        bundle.putInt(KEY_END, spanned.getSpanEnd(span));
        bundle.putInt(KEY_FLAGS, spanned.getSpanFlags(span));
        bundle.putInt(KEY_TYPE, type);
        if (data != null) bundle.putBundle(KEY_BUNDLE, data);
        return bundle;
    }
}
