package app.channel;

/**
 * Forwards success and error replies to the sink returned by {@link #getSink()}.
 */
public abstract class ResultDelegate extends MethodCallBase {
    public abstract ResultSink getSink();
    /**
     * The details come first and the description second, passed to the sink in that same order.
     */
    @Override public final void error(Object details, String description) { getSink().error(details, description); }
    @Override public final void success(Object result) { getSink().success(result); }
}
