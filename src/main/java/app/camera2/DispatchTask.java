package app.camera2;

import B1.H_2;
import B1.M_2;

import app.audio.SessionWrapper;
import app.common.Constants;
import app.events.EventSinkHolder;
import app.processing.BasisVectors;
import app.processing.ProcessorHolder;
import app.state.ProcessorState;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.weldelix.gravix_cloud.rtc.GxAudioSwitchManager;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * Runs one boolean action chosen by kind. The payload must have the type that kind casts to, or
 * the cast throws ClassCastException.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object payload;
    public final boolean flag;

    public DispatchTask(int kind, Object payload, boolean flag) {
        this.kind = kind;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public void run() {
        int taskId = this.kind;
        boolean finalConnected = this.flag;
        Object obj = this.payload;
        switch (taskId) {
            // Kind 0 replies to the channel with the flag itself.
            case 0: {
                ((MethodChannel.Result) obj).success(finalConnected);
                return;
            }
            case 1: {
                H_2 sink = ((SessionWrapper) obj).holder;
                String track = Constants.NAME;
                M_2 player = sink.a;
                // Notifies with event 23 only when the value actually changes, so repeated equal
                // values send nothing.
                if (player.b0 != finalConnected) {
                    player.b0 = finalConnected;
                    player.o.e(23, new B1.x_2(finalConnected, 2));
                }
                return;
            }
            case 2: {
                EventChannel.EventSink sink = ((EventSinkHolder) obj).sink;
                // With no sink attached, the value is dropped.
                if (sink != null) {
                    sink.success(finalConnected);
                }
                return;
            }
            case 3: {
                AudioRendererEventListener.EventDispatcher.g((AudioRendererEventListener.EventDispatcher) obj, finalConnected);
                return;
            }
            case 4: {
                GxAudioSwitchManager.applySpeakerphone((GxAudioSwitchManager) obj, finalConnected);
                return;
            }
            case 5: {
                // applyEnabled runs only when enabled flips.
                if (((BasisVectors) ((com.google.android.gms.internal.firebase_auth_api.h_2) obj).c).enabled != finalConnected) {
                    BasisVectors mov3d = (BasisVectors) ((com.google.android.gms.internal.firebase_auth_api.h_2) obj).c;
                    mov3d.enabled = finalConnected;
                    mov3d.applyEnabled(true);
                }
                return;
            }
            // Every kind above 5 lands here. The request is always recorded, but it is applied
            // only while state is 2.
            default: {
                ProcessorState pr = ((ProcessorHolder) obj).processor;
                pr.requested = finalConnected;
                if (pr.state == 2) {
                    pr.apply();
                }
                return;
            }
        }
    }
}
