/*
 * Lets code written against MethodCallBase read arguments and the method name directly from the
 * Flutter call. Success and error replies pass through ResultDelegate to a SqliteResult that wraps
 * the channel result.
 */
package app.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Adapts a Flutter [MethodCall] to [MethodCallBase], replying through a [SqliteResult].
 */
public final class MethodCallWrapper extends ResultDelegate {
    public final MethodCall call;
    public final SqliteResult resultAdapter;

    public MethodCallWrapper(MethodCall methodCall, MethodChannel.Result result) {
        this.call = methodCall;
        // Each wrapper owns its own adapter, so every error from this call reaches Flutter with
        // the code sqlite_error.
        this.resultAdapter = new SqliteResult(result);
    }

    @Override
    public Object argument(String key) {
        return this.call.argument(key);
    }

    @Override
    public String method() {
        return this.call.method;
    }

    @Override
    public ResultSink getSink() {
        return resultAdapter;
    }
}
