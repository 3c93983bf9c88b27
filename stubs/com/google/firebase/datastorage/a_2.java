// Stand-in for an R8-renamed Firebase data-storage corruption handler (a_2): b is the storage it repairs.
package com.google.firebase.datastorage;

public final class a_2 {
    public final Object b;

    public a_2(Object b) {
        this.b = b;
    }
}
