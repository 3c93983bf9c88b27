// Stand-in for media3's Cue.Builder: every field starts unset and build() makes the cue.
package text;

import android.graphics.Bitmap;
import android.text.Layout;

/**
 * Fields are public and set directly in this stub, unlike media3's Cue.Builder, which keeps them
 * private behind setters.
 */
public final class CueBuilder {
    public CharSequence text;
    public Bitmap bitmap;
    public Layout.Alignment textAlignment;
    public Layout.Alignment multiRowAlignment;
    public float line = Cue.DIMEN_UNSET;
    public int lineType = Cue.TYPE_UNSET;
    public int lineAnchor = Cue.TYPE_UNSET;
    public float position = Cue.DIMEN_UNSET;
    public int positionAnchor = Cue.TYPE_UNSET;
    public float textSize = Cue.DIMEN_UNSET;
    public int textSizeType = Cue.TYPE_UNSET;
    public float size = Cue.DIMEN_UNSET;
    public float bitmapHeight = Cue.DIMEN_UNSET;
    public boolean vertical;
    public int lineSpacing = 0xFF000000;
    public int paddingType = Cue.TYPE_UNSET;
    public float paddingFraction;
    public int paddingLength;

    public Cue build() {
        return new Cue(this);
    }
}
