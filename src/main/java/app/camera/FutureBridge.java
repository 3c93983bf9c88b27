/*
 * Resolver for CallbackToFutureAdapter. Once given the completer, it launches a coroutine in the
 * stored scope and returns the launched Job, which the adapter uses as the future's debug tag.
 * owner, start and end pass through unchanged.
 */
package app.camera;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class FutureBridge implements CallbackToFutureAdapter.Resolver {
    public final kotlinx.coroutines.internal.ContextScope scope;
    public final int start;
    public final FrameSource owner;
    public final int end;
    public final int kind;

    public FutureBridge(kotlinx.coroutines.internal.ContextScope scope, FrameSource owner, int start, int end, int kind) {
        this.kind = kind;
        this.scope = scope;
        this.owner = owner;
        this.start = start;
        this.end = end;
    }

    @Override public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        // Only kind 0 selects ConfigCoroutine. Any other value, including the 1 that ConfigBridge
        // passes for pre-capture, runs ConfigCoroutineSecondary.
        return switch (kind) {
            case 0 -> kotlinx.coroutines.BuildersKt.launch(scope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new ConfigCoroutine(completer, null, owner, start, end));
            default -> kotlinx.coroutines.BuildersKt.launch(scope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new ConfigCoroutineSecondary(completer, null, owner, start, end));
        };
    }
}
