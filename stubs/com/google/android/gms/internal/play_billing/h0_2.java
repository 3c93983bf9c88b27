// Stand-in for Guava's AbstractFuture/TimeoutFuture as shaded into Play Billing (R8 name h0_2): value slot a, delegate h, timer i, listeners.
package com.google.android.gms.internal.play_billing;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;

public class h0_2 {
    // null: pending; P_2: waiting on another future; anything else: the final value.
    public volatile Object a;
    // TimeoutFuture: the future the timeout applies to, and the timer that fires it.
    public volatile h0_2 h;
    public volatile ScheduledFuture<?> i;
    private final List<Object[]> listeners = new ArrayList<>();

    public boolean isDone() {
        Object v = a;
        return v != null && !(v instanceof P_2);
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        Object v = a;
        if (v != null && !(v instanceof P_2)) return false;
        // A lost race returns false here; Guava rereads the value and retries while it still waits
        // on another future.
        if (!Y_2.g.D(this, v, new O_2(mayInterruptIfRunning))) return false;
        // A future waiting on another cancels that one too.
        if (v instanceof P_2) ((P_2) v).future.cancel(mayInterruptIfRunning);
        i(this);
        return true;
    }

    // addListener: runs now when done, else when the future completes.
    public void a(Runnable listener, Executor executor) {
        synchronized (listeners) {
            if (!isDone()) {
                listeners.add(new Object[]{listener, executor});
                return;
            }
        }
        executor.execute(listener);
    }

    // getFutureValue: the value a done future hands on; an interrupted cancellation is passed on as a plain one.
    public static Object g(h0_2 future) {
        Object v = future.a;
        if (v instanceof O_2 && ((O_2) v).a) return new O_2(false);
        return v;
    }

    // complete: the timer and delegate are dropped and every listener runs once.
    public static void i(h0_2 future) {
        ScheduledFuture<?> timer = future.i;
        if (timer != null) timer.cancel(false);
        future.i = null;
        // Guava's TimeoutFuture also cancels the delegate when this future was cancelled; here h
        // is only dropped.
        future.h = null;
        List<Object[]> run;
        synchronized (future.listeners) {
            run = new ArrayList<>(future.listeners);
            future.listeners.clear();
        }
        for (Object[] l : run) ((Executor) l[1]).execute((Runnable) l[0]);
    }
}
