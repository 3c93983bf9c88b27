package app.channel;

/**
 * Receives a call's outcome. Note the order: error takes the details first, then the message.
 */
public interface ResultSink {
    // Reports an error to the caller.
    void error(Object details, String message);

    // Reports success with an optional value.
    void success(Object value);
}
