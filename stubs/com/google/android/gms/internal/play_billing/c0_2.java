// Stand-in for Guava's DirectExecutor as shaded into Play Billing (R8 name c0_2): runs each task on the calling thread.
package com.google.android.gms.internal.play_billing;

import java.util.concurrent.Executor;

public enum c0_2 implements Executor {
    INSTANCE;

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
