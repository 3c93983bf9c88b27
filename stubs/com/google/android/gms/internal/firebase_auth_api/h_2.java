// Stand-in for an R8-relocated QueuingEventSink (h_2): events wait in c until a Dart listener's sink is
// there; i() flushes them in order.
package com.google.android.gms.internal.firebase_auth_api;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.List;

public final class h_2 {
    public Object c = new ArrayList<Object>();
    private EventChannel.EventSink delegate;

    public void setDelegate(EventChannel.EventSink sink) {
        delegate = sink;
        i();
    }

    @SuppressWarnings("unchecked")
    public void i() {
        if (delegate == null) return;
        List<Object> queue = (List<Object>) c;
        for (Object event : queue) delegate.success(event);
        queue.clear();
    }
}
