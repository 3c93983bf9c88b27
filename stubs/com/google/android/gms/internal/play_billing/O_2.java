// Stand-in for Guava AbstractFuture.Cancellation as shaded into Play Billing (R8 name O_2); a: was interrupted.
package com.google.android.gms.internal.play_billing;

public final class O_2 {
    public final boolean a;

    /**
     * Holds no cause, unlike Guava's Cancellation.
     */
    public O_2(boolean wasInterrupted) {
        a = wasInterrupted;
    }
}
