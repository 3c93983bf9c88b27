// Stand-in for androidx.lifecycle.LiveData (AAR only): the pending value a postValue leaves for the main thread (R8 names a, f, k).
package androidx.lifecycle;

public abstract class LiveData<T> {
    // NOT_SET
    public static final Object k = new Object();
    // mDataLock
    public final Object a = new Object();
    // mPendingData
    public volatile Object f = k;
    private volatile Object data = k;

    // setValue
    public void k(Object value) {
        // No main-thread check, version bump or observer dispatch, unlike LiveData.setValue.
        data = value;
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        Object d = data;
        return d != k ? (T) d : null;
    }
}
