// Stand-in for androidx.recyclerview's FastScroller: the show/hide animator (R8 z) and its animation state (R8 A).
package androidx.recyclerview.widget;

import android.animation.ValueAnimator;

public class FastScroller {
    // 0 none, 1 fading in, 2 shown, 3 fading out.
    public int A;
    public final ValueAnimator z = ValueAnimator.ofFloat(0f, 1f);
}
