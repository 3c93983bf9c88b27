/*
 * Abstract call interface: subclasses supply argument lookup by key, the method name and both
 * reply paths, while reply suppression defaults to off.
 */
package app.channel;

/**
 * A database operation: its method name and arguments, and where its reply goes.
 */
public abstract class MethodCallBase {
    public abstract Object argument(String key);

    public abstract String method();

    // Only batch entries can ask for no reply.
    public boolean isSuppressReply() {
        return false;
    }

    public abstract void error(Object details, String message);

    public abstract void success(Object result);
}
