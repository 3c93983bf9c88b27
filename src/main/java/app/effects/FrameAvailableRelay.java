package app.effects;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;

public final class FrameAvailableRelay implements SurfaceTexture.OnFrameAvailableListener {
    public final BeautyRenderer owner;

    public FrameAvailableRelay(BeautyRenderer r) {
        owner = r;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture st) {
        BeautyRenderer o = owner;
        o.frameStamp = SystemClock.elapsedRealtimeNanos();
        // If a frame is already active, this callback counts as skipped and sets frameSkipped.
        // sampleCount counts every callback.
        if (!o.active.compareAndSet(false, true)) {
            o.stats.skipCount.incrementAndGet();
            o.frameSkipped.set(true);
        }
        o.stats.sampleCount.incrementAndGet();
        // Read once, so the null check and the call use the same reference.
        GlInitTask sink = o.frameSource;
        if (sink != null) {
            sink.invoke();
        }
    }
}
