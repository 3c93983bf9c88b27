// Stand-in for Guava AbstractFuture.Failure as shaded into Play Billing (R8 name Q_2): a future's failed value.
package com.google.android.gms.internal.play_billing;

public final class Q_2 {
    // FALLBACK: used when the real failure could not be built.
    public static final Q_2 b = new Q_2(new Throwable("Failure occurred while trying to finish a future."));
    public final Throwable a;

    public Q_2(Throwable exception) {
        if (exception == null) throw new NullPointerException();
        a = exception;
    }
}
