// Stand-in for androidx.recyclerview's StaggeredGridLayoutManager: the gap check its posted runnable runs (R8 s0).
package androidx.recyclerview.widget;

public class StaggeredGridLayoutManager {
    // Set when a scroll left spans out of line.
    public boolean gapsPending;
    public int layoutRequests;

    // checkForGaps: asks for one more layout when spans need realigning.
    public boolean s0() {
        // Reads a flag; the library inspects the spans and calls requestLayout.
        if (!gapsPending) return false;
        gapsPending = false;
        layoutRequests++;
        return true;
    }
}
