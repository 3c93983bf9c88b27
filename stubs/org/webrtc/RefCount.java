// Stand-in for webrtc-sdk's reference counting of buffers: runs the release action at zero.
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

class RefCount {
    private final AtomicInteger count = new AtomicInteger(1);
    private final Runnable onRelease;

    RefCount(Runnable onRelease) {
        this.onRelease = onRelease;
    }

    void retain() {
        count.incrementAndGet();
    }

    void release() {
        // No underflow check; the library's RefCountDelegate throws there.
        if (count.decrementAndGet() == 0 && onRelease != null) onRelease.run();
    }
}
