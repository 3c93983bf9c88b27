// Stand-in for an R8-renamed CallbackToFutureAdapter.Completer (androidx.concurrent): the real Completer is
// final, so this wraps one and completes it.
package androidx.concurrent.futures;

public final class k_2<T> {
    private final CallbackToFutureAdapter.Completer<T> completer;

    public k_2(CallbackToFutureAdapter.Completer<T> completer) {
        this.completer = completer;
    }

    public boolean set(T value) {
        return completer.set(value);
    }

    public boolean setException(Throwable t) {
        return completer.setException(t);
    }
}
