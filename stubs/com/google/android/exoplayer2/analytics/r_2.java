// Stands in for an R8-merged library resolver (minified exoplayer2.analytics.r_2). Kind 9 completes the
// adapter's future with the outcome of another future; the tag names the operation.
package com.google.android.exoplayer2.analytics;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.concurrent.futures.DirectExecutor;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public final class r_2 implements CallbackToFutureAdapter.Resolver<Object> {
    private final int kind;
    private final Object source;
    private final Object tag;

    public r_2(int kind, Object source, Object tag) {
        this.kind = kind;
        this.source = source;
        this.tag = tag;
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer<Object> completer) {
        if (kind != 9) throw new IllegalArgumentException("kind " + kind);
        ListenableFuture<?> future = (ListenableFuture<?>) source;
        future.addListener(() -> {
            try {
                completer.set(future.get());
            } catch (ExecutionException e) {
                completer.setException(e.getCause());
            } catch (CancellationException | InterruptedException e) {
                completer.setCancelled();
            }
        }, DirectExecutor.INSTANCE);
        return tag;
    }
}
