// Stand-in for an R8-renamed CallbackToFutureAdapter.Resolver (androidx.concurrent): resolvers written
// against the renamed completer k_2 attach to the real adapter through this bridge.
package androidx.concurrent.futures;

public interface l<T> extends CallbackToFutureAdapter.Resolver<T> {
    Object e(k_2<T> completer) throws Exception;

    @Override
    default Object attachCompleter(CallbackToFutureAdapter.Completer<T> completer) throws Exception {
        return e(new k_2<>(completer));
    }
}
