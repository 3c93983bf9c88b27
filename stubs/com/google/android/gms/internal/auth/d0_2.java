// Stand-in for an R8-merged holder class (d0_2) bundled in Play services' auth module: three slots and a pending-list helper;
// the animation player's file containers (a: the file) and per-player file source use it too.
package com.google.android.gms.internal.auth;

import java.util.Collection;

public class d0_2 {
    public Object a;
    public Object b;
    public Object c;

    public d0_2(Object a, Object b, Object c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    // The animation player's per-player file source: a is its player.
    public d0_2(Object player) {
        this.a = player;
    }

    // Queues item on a pending collection.
    @SuppressWarnings("unchecked")
    public static void i(Object pending, Object item) {
        ((Collection<Object>) pending).add(item);
    }
}
