/*
 * Wraps a CaptureCallback so that two of the camera's callbacks are delivered again through an
 * Executor. Each event is packaged with this proxy and its arguments into a runnable and executed
 * there. Callbacks not overridden here fall to CaptureCallback's empty defaults and reach nobody.
 */
package app.capture;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import java.util.concurrent.Executor;

import app.camera.CallbackRunner;
import app.effects.TaskRunner;
import stream.Session;

/** Hands a session's capture callbacks to the wrapped callback on the given executor. */
public final class CaptureCallbackProxy extends CameraCaptureSession.CaptureCallback implements Session {
    public final CameraCaptureSession.CaptureCallback callback;
    private final Executor executor;

    public CaptureCallbackProxy(Executor executor, CameraCaptureSession.CaptureCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
        executor.execute(new CallbackRunner(this, session, request, target, frameNumber, 0));
    }

    @Override
    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
        // All arguments are captured now, so the executor may run this after the camera callback
        // has returned.
        executor.execute(new TaskRunner(2, this, session));
    }
}
