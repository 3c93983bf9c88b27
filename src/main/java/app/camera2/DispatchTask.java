/*
 * Delivers one boolean to one of several targets, where kind selects both how payload is cast and
 * what is done with the value. Kinds 0 and 2 report the value to Flutter, as a method-channel
 * reply or as an event. Kinds 3 and 4 pass it to static helpers. Kinds 1 and 5, and any kind above
 * 5, store it on a target object. A payload of the wrong type for its kind fails with a
 * ClassCastException.
 */
package app.camera2;

import B1.H_2;
import B1.M_2;

import app.audio.SessionWrapper;
import app.common.Constants;
import app.events.EventSinkHolder;
import app.processing.SwitchableStage;
import app.processing.ProcessorHolder;
import app.state.ProcessorState;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.weldelix.gravix_cloud.rtc.GxAudioSwitchManager;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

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
        boolean value = this.flag;
        Object target = this.payload;
        switch (taskId) {
            case 0: {
                ((MethodChannel.Result) target).success(value);
                return;
            }
            case 1: {
                H_2 holder = ((SessionWrapper) target).holder;
                String track = Constants.NAME;
                M_2 player = holder.a;
                // The field is written and the notification sent only when the value differs, so
                // repeating the same value sends nothing.
                if (player.b0 != value) {
                    player.b0 = value;
                    player.o.e(23, new B1.x_2(value, 2));
                }
                return;
            }
            case 2: {
                EventChannel.EventSink sink = ((EventSinkHolder) target).sink;
                // If the holder has no sink, the value is dropped without error.
                if (sink != null) {
                    sink.success(value);
                }
                return;
            }
            case 3: {
                AudioRendererEventListener.EventDispatcher.g((AudioRendererEventListener.EventDispatcher) target, value);
                return;
            }
            case 4: {
                GxAudioSwitchManager.applySpeakerphone((GxAudioSwitchManager) target, value);
                return;
            }
            case 5: {
                // The stage is updated only on a real change, and applyEnabled(true) is then
                // called to act on the new flag.
                if (((SwitchableStage) ((com.google.android.gms.internal.firebase_auth_api.h_2) target).c).enabled != value) {
                    SwitchableStage stage = (SwitchableStage) ((com.google.android.gms.internal.firebase_auth_api.h_2) target).c;
                    stage.enabled = value;
                    stage.applyEnabled(true);
                }
                return;
            }
            // Every kind other than 0 to 5 lands here, so payload must then be a ProcessorHolder.
            default: {
                ProcessorState processor = ((ProcessorHolder) target).processor;
                processor.requested = value;
                // The request is always recorded, but it is applied at once only when the
                // processor's state is 2. Otherwise it stays in requested.
                if (processor.state == 2) {
                    processor.apply();
                }
                return;
            }
        }
    }
}
