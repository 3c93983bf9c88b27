/*
 * Adapts a FrameSource to CameraX's capture pipeline by turning each pre- and post-capture call
 * into a ListenableFuture. A FutureBridge hands the future's completer to a coroutine launched in
 * the owner's scope, passing along the start and end values fixed at construction.
 */
package app.camera;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class ConfigBridge implements androidx.camera.core.imagecapture.CameraCapturePipeline {
    public final int start;
    public final FrameSource owner;
    public final int end;

    /**
     * start and end are stored unchanged and given to every FutureBridge this bridge creates.
     */
    public ConfigBridge(FrameSource owner, int start, int end) {

        super();
        this.owner = owner;
        this.start = start;
        this.end = end;
    }

    /**
     * Pre-capture builds the kind 1 future and post-capture the kind 0 future; both read the
     * owner's scope on every call.
     */
    @Override public final com.google.common.util.concurrent.ListenableFuture invokePreCapture() {
        kotlinx.coroutines.internal.ContextScope scope = this.owner.coroutines.scope;
        return CallbackToFutureAdapter.getFuture(new FutureBridge(scope, this.owner, this.start, this.end, 1));
    }

    @Override public final com.google.common.util.concurrent.ListenableFuture invokePostCapture() {
        kotlinx.coroutines.internal.ContextScope scope = this.owner.coroutines.scope;
        return CallbackToFutureAdapter.getFuture(new FutureBridge(scope, this.owner, this.start, this.end, 0));
    }
}
