package app.camera2;

import app.effects.LensFacing;
import app.video.FrameCapturer;

import android.os.SystemClock;

import io.flutter.plugin.common.MethodChannel;

import java.util.Objects;

/**
 * Polls every 16 ms after a lens switch until the new camera has delivered frames, the 4 s
 * timeout has passed or the plugin's session has changed, then replies with the lens, the
 * elapsed milliseconds and whether the camera was ready.
 */
public final class ReadinessPoller implements Runnable {
    /**
     * Time the lens switch started, on the elapsedRealtime clock, so elapsed here counts from the
     * switch request and not from the first poll.
     */
    public final long startTime;
    public final CameraState camera;
    public final EffectsPlugin host;
    public final LensFacing facing;
    public final MethodChannel.Result result;
    /**
     * -1 means no base has been taken yet; ready stays false until it is set.
     */
    public int frameBase = -1;

    public ReadinessPoller(long startTime, CameraState camera, EffectsPlugin host,
                    LensFacing facing, int ignoredBase, MethodChannel.Result result) {
        this.startTime = startTime;
        this.camera = camera;
        this.host = host;
        this.facing = facing;
        this.result = result;
    }

    @Override public void run() {
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - startTime;

        // Stays 0 until FrameListener sees the first frame of the new lens, so no base can be
        // taken before that frame arrives.
        long endMs = camera.owner.lensSwitchEnd;

        // Take the frame base once 250 ms have passed since the lens switch ended
        if (frameBase < 0 && endMs > 0 && now - endMs >= 250L) {
            camera.renderer.outputFrozen = false;
            Capturer device = camera.capturer;
            frameBase = device != null ? ((FrameCapturer) device).getCapturedFrames() : 0;
        }

        // Ready once two frames arrived after the base, or when frames are not counted
        Capturer current = camera.capturer;
        // With a base of 10, ready needs 12 captured frames. A disabled lens or one with no device
        // is ready as soon as the base is taken.
        boolean ready = frameBase >= 0
                && (!camera.enabled || camera.capturer == null ||
                (current != null ? ((FrameCapturer) current).getCapturedFrames() : 0) >= frameBase + 2);

        // Replies exactly once. A changed session or the timeout also replies, with ready false
        // unless the frame check already passed.
        if (ready || elapsed > 4000L || host.session != camera) {
            camera.renderer.outputFrozen = false;
            Objects.toString(facing);
            result.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[] {
                    new kotlin.Pair("lens", facing == LensFacing.FRONT ? "front" : "back"),
                    new kotlin.Pair("ms",    elapsed),
                    new kotlin.Pair("ready", ready)
            }));
        } else {
            // Reposts itself, so the next check runs on the main handler about 16 ms later.
            host.mainHandler.postDelayed(this, 16L);
        }
    }
}
