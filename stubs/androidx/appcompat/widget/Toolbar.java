// Stand-in for androidx.appcompat's Toolbar: showOverflowMenu (R8 u), posted to open the overflow menu.
package androidx.appcompat.widget;

import android.content.Context;
import android.view.ViewGroup;

public class Toolbar extends ViewGroup {
    public boolean overflowShowing;
    // Whether the toolbar has a menu with overflow items (the library's menu view and presenter).
    public boolean hasMenu;

    public Toolbar(Context context) {
        super(context);
    }

    // showOverflowMenu
    public boolean u() {
        // Like the library: nothing to show without a menu, and an open overflow is not opened again.
        if (!hasMenu || overflowShowing) return false;
        overflowShowing = true;
        return true;
    }

    /**
     * Places no children, unlike the library's Toolbar, which lays them out.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
