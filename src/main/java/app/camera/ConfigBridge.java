package app.camera;

import t4.d4_2;

public final class ConfigBridge implements Q.j_2 {
    public final int start;
    public final FrameSource owner;
    public final int end;

    public ConfigBridge(FrameSource owner, int start, int end) {

        super();
        this.owner = owner;
        this.start = start;
        this.end = end;
    }

    /**
     * a builds the kind 1 future and b the kind 0 future; both read the owner's scope on every
     * call.
     */
    @Override public final H4.t_2 a() {
        R7.c_2 scope = this.owner.coroutines.scope;
        return d4_2.a(new FutureBridge(scope, this.owner, this.start, this.end, 1));
    }

    @Override public final H4.t_2 b() {
        R7.c_2 scope = this.owner.coroutines.scope;
        return d4_2.a(new FutureBridge(scope, this.owner, this.start, this.end, 0));
    }
}
