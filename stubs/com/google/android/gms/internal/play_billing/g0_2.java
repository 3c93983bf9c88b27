// Stand-in for Guava TimeoutFuture.TimeoutFutureException as shaded into Play Billing (R8 name g0_2).
package com.google.android.gms.internal.play_billing;

import java.util.concurrent.TimeoutException;

public final class g0_2 extends TimeoutException {
    public g0_2(String message) {
        super(message);
    }

    // No stack trace, as the timeout says all there is to say.
    @Override
    public synchronized Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
