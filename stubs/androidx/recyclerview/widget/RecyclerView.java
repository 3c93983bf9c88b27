// Stand-in for androidx.recyclerview's RecyclerView: the layout flags and pending adapter updates its update-child-views runnable reads.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    // mFirstLayoutComplete, mIsAttached, mLayoutSuppressed, mLayoutWasDefered
    public boolean t;
    public boolean r;
    public boolean w;
    public boolean v;
    // Adapter updates waiting to be applied.
    public final List<Runnable> pendingUpdates = new ArrayList<>();

    // The adapter (mAdapter, package-private in the library).
    public Adapter<ViewHolder> mAdapter;

    public abstract static class Adapter<VH extends ViewHolder> {
        public void onViewDetachedFromWindow(VH holder) {
        }
    }

    public abstract static class ViewHolder {
        public final android.view.View itemView;

        public ViewHolder(android.view.View itemView) {
            this.itemView = itemView;
        }
    }

    // A child's layout params carry its view holder.
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public ViewHolder mViewHolder;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    public static ViewHolder getChildViewHolderInt(android.view.View child) {
        if (child == null || !(child.getLayoutParams() instanceof LayoutParams)) return null;
        return ((LayoutParams) child.getLayoutParams()).mViewHolder;
    }

    public RecyclerView(Context context) {
        super(context);
    }

    // consumePendingUpdateOperations
    public void j() {
        List<Runnable> ops = new ArrayList<>(pendingUpdates);
        pendingUpdates.clear();
        // Runs the queued runnables in order; the library instead applies its adapter update
        // operations and may run a full layout.
        for (Runnable op : ops) op.run();
    }

    /**
     * Lays out nothing, unlike RecyclerView, which runs its layout manager here.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
