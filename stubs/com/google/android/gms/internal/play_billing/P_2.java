// Stand-in for Guava AbstractFuture.SetFuture as shaded into Play Billing (R8 name P_2): copies another future's value once it is done.
package com.google.android.gms.internal.play_billing;

public final class P_2 implements Runnable {
    final h0_2 owner;
    final h0_2 future;

    public P_2(h0_2 owner, h0_2 future) {
        this.owner = owner;
        this.future = future;
    }

    @Override
    public void run() {
        if (owner.a != this) return;
        if (Y_2.g.D(owner, this, h0_2.g(future))) h0_2.i(owner);
    }
}
