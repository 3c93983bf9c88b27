/*
 * Collects the outcome of one call through the ResultSink callbacks. success stores the value in
 * result. error stores the message and details and always sets errorCode to the same fixed code,
 * whatever it was given. kind and flag are fixed at construction, and the three route fields are
 * plain slots with no behaviour here.
 */
package app.effects;

import app.channel.ResultSink;

/**
 * Merged holder. Kind 1 keeps the reply of one batch operation in memory until the batch
 * appends it to its results.
 */
public final class FaceMeshModel implements ResultSink {
    public final int kind;
    public final boolean flag;
    public String errorCode;
    public String errorMessage;
    public Object errorData;
    public Object result;
    // Audio-route kind: handler of the route thread, the watched route and its session holder.
    public Object handler;
    public Object routeState;
    public Object routeSession;

    public FaceMeshModel(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public void error(Object details, String message) {
        // Batch errors carry the same code as errors sent straight to the channel.
        errorCode = "sqlite_error";
        errorMessage = message;
        errorData = details;
    }

    @Override
    public void success(Object value) {
        result = value;
    }
}
