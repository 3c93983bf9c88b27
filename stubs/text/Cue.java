// Stand-in for media3's Cue (renamed fields kept as the callers name them): one subtitle cue, text or
// bitmap, with its placement. FIELD_ names are its bundle keys.
package text;

import android.graphics.Bitmap;
import android.text.Layout;

public final class Cue {
    public static final float DIMEN_UNSET = -Float.MAX_VALUE;
    public static final int TYPE_UNSET = Integer.MIN_VALUE;

    public static final String FIELD_TEXT = "0";
    public static final String FIELD_SPANS = "1";
    public static final String FIELD_TEXT_ALIGNMENT = "2";
    public static final String FIELD_MULTI_ROW_ALIGNMENT = "3";
    public static final String FIELD_BITMAP = "4";
    public static final String FIELD_BITMAP_BYTES = "5";
    public static final String FIELD_LINE = "6";
    public static final String FIELD_LINE_TYPE = "7";
    public static final String FIELD_LINE_ANCHOR = "8";
    public static final String FIELD_POSITION = "9";
    public static final String FIELD_POSITION_ANCHOR = "a";
    public static final String FIELD_TEXT_SIZE = "b";
    public static final String FIELD_TEXT_SIZE_TYPE = "c";
    public static final String FIELD_SIZE = "d";
    public static final String FIELD_BITMAP_HEIGHT = "e";
    public static final String FIELD_LINE_SPACING = "f";
    public static final String FIELD_IS_VERTICAL = "g";
    public static final String FIELD_PADDING_TYPE = "h";
    public static final String FIELD_PADDING_FRACTION = "i";
    public static final String FIELD_PADDING_LENGTH = "j";

    public final CharSequence text;
    public final Bitmap bitmap;
    public final Layout.Alignment textAlignment;
    public final Layout.Alignment multiRowAlignment;
    public final float line;
    public final int lineType;
    public final int lineAnchor;
    public final float position;
    public final int positionAnchor;
    public final float textSize;
    public final int textSizeType;
    public final float size;
    public final float bitmapHeight;
    public final boolean vertical;
    public final int lineSpacing;
    public final int paddingType;
    public final float paddingFraction;
    public final int paddingLength;

    /**
     * Text and bitmap are taken as given; media3's Cue rejects a cue with both or with neither.
     */
    Cue(CueBuilder b) {
        text = b.text;
        bitmap = b.bitmap;
        textAlignment = b.textAlignment;
        multiRowAlignment = b.multiRowAlignment;
        line = b.line;
        lineType = b.lineType;
        lineAnchor = b.lineAnchor;
        position = b.position;
        positionAnchor = b.positionAnchor;
        textSize = b.textSize;
        textSizeType = b.textSizeType;
        size = b.size;
        bitmapHeight = b.bitmapHeight;
        vertical = b.vertical;
        lineSpacing = b.lineSpacing;
        paddingType = b.paddingType;
        paddingFraction = b.paddingFraction;
        paddingLength = b.paddingLength;
    }
}
