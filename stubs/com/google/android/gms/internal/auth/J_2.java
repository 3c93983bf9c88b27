// Stand-in for an R8-relocated video_player event-callbacks holder (J_2): b queues the player's events for
// the event channel's Dart listener.
package com.google.android.gms.internal.auth;

import com.google.android.gms.internal.firebase_auth_api.h_2;

import io.flutter.plugin.common.EventChannel;

public final class J_2 {
    public final h_2 b = new h_2();

    public J_2(EventChannel channel) {
        channel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                b.setDelegate(events);
            }

            @Override
            public void onCancel(Object arguments) {
                b.setDelegate(null);
            }
        });
    }
}
