/*
 * Deferred controller action chosen by kind: kind 0 sets the renderer height to 480, and any other
 * kind refreshes exposure.
 */
package app.camera2;

public final class DelayedAction implements Runnable {
    public final CameraController owner;
    public final int kind;

    public DelayedAction(CameraController owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                owner.renderer.setHeight(480);
                return;
            }
            default: {
                // An IllegalStateException from updateExposure is caught so that it does not
                // propagate out of run.
                try {
                    owner.updateExposure();
                } catch (IllegalStateException e) {
                    // ignored
                }
                return;
            }
        }
    }
}
