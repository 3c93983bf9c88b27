package app.camera;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class FutureBridge implements CallbackToFutureAdapter.Resolver {
    public final R7.c_2 scope;
    public final int start;
    public final FrameSource owner;
    public final int end;
    public final int kind;

    public FutureBridge(R7.c_2 scope, FrameSource owner, int start, int end, int kind) {
        this.kind = kind;
        this.scope = scope;
        this.owner = owner;
        this.start = start;
        this.end = end;
    }

    @Override public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        // Kind 0 launches ConfigCoroutine and any other kind launches the secondary variant; both
        // receive the completer and the start and end values.
        return switch (kind) {
            case 0 -> M7.G_2.t(scope, null, null, new ConfigCoroutine(completer, null, owner, start, end), 3);
            default -> M7.G_2.t(scope, null, null, new ConfigCoroutineSecondary(completer, null, owner, start, end), 3);
        };
    }
}
