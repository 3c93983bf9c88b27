// Stand-in for Guava AbstractFuture's AtomicHelper as shaded into Play Billing (R8 name Y_2): compare-and-set of a future's value.
package com.google.android.gms.internal.play_billing;

public final class Y_2 {
    public static final Y_2 g = new Y_2();

    // casValue: sets future.a to update only while it still holds expect.
    public boolean D(h0_2 future, Object expect, Object update) {
        synchronized (future) {
            if (future.a != expect) return false;
            future.a = update;
            return true;
        }
    }
}
