// Stand-in for androidx.appcompat's Toolbar: showOverflowMenu (R8 u), posted to open the overflow menu.
package androidx.appcompat.widget;

import android.content.Context;
import android.view.ViewGroup;

public class Toolbar extends ViewGroup {
    public boolean overflowShowing;

    public Toolbar(Context context) {
        super(context);
    }

    // showOverflowMenu
    public boolean u() {
        overflowShowing = true;
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
