/*
 * Carries a kind, an owner and an argument to run on the dispatcher; in run every kind except 3 is
 * a no-op, so any new kind needs its own branch here.
 */
package app.channel;

/** Channel work run on the host's dispatcher; kind 3 makes the given session the owner's current one. */
public final class ChannelTask implements Runnable {
    public final int kind;
    public final ChannelOwner owner;
    public final Object argument;

    public ChannelTask(int kind, ChannelOwner owner, Object argument) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public void run() {
        if (kind == 3) owner.session = argument;
    }
}
