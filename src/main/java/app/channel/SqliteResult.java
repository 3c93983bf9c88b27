/*
 * Adapts a Flutter channel result to ResultSink, reporting every error with the fixed code
 * sqlite_error.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel;

public final class SqliteResult implements ResultSink {
    public final MethodChannel.Result channelResult;

    public SqliteResult(MethodChannel.Result result) {
        this.channelResult = result;
    }

    @Override
    public void error(Object details, String errorMessage) {
        // The argument order is swapped: the sink's details become Flutter's third, error-data
        // argument.
        channelResult.error("sqlite_error", errorMessage, details);
    }

    @Override
    public void success(Object value) {
        channelResult.success(value);
    }
}
