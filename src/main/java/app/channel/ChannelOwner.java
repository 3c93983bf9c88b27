/*
 * Pairs a channel's Host handler with its current session; the session field is volatile, so a
 * write on the dispatcher is visible to readers on other threads.
 */
package app.channel;

import android.os.Handler;

/** Owner of a channel's video session: sessions arrive here through its host's dispatcher. */
public final class ChannelOwner {
    public final Host host;
    public volatile Object session;

    public ChannelOwner(Host host) {
        this.host = host;
    }

    /** The thread a channel's work runs on. */
    public static final class Host {
        public final Handler dispatcher;

        public Host(Handler dispatcher) {
            this.dispatcher = dispatcher;
        }
    }
}
