// Stand-in for ExoPlayer's AudioRendererEventListener and its EventDispatcher, which hands events to
// the listener on the listener's handler.
package com.google.android.exoplayer2.audio;

import android.os.Handler;

public interface AudioRendererEventListener {
    default void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }

    final class EventDispatcher {
        private final Handler handler;
        private final AudioRendererEventListener listener;

        public EventDispatcher(Handler handler, AudioRendererEventListener listener) {
            // Unlike ExoPlayer, a listener with a null handler is accepted here, and its events
            // are then dropped.
            this.handler = handler;
            this.listener = listener;
        }

        /** Tells the listener that skipping silence was switched on or off. */
        public static void g(EventDispatcher d, boolean skipSilenceEnabled) {
            if (d.handler != null && d.listener != null) {
                d.handler.post(() -> d.listener.onSkipSilenceEnabledChanged(skipSilenceEnabled));
            }
        }
    }
}
