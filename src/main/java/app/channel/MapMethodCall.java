package app.channel;

import app.effects.FaceMeshModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapts a plain arguments map, with the method name under "method", to [MethodCallBase].
 * The reply is captured in memory; when [suppressReply] is true no result or error entry
 * is added to the output list.
 */
public final class MapMethodCall extends ResultDelegate {
    public final Map arguments;
    public final boolean suppressReply;
    public final FaceMeshModel reply;

    public MapMethodCall(Map arguments, boolean suppressReply) {
        // Each call gets its own in-memory sink, so replies from separate calls never mix.
        this.reply = new FaceMeshModel(1, false);
        this.arguments = arguments;
        this.suppressReply = suppressReply;
    }

    @Override
    public Object argument(String key) {
        return this.arguments.get(key);
    }

    @Override
    public String method() {
        // Returns null when there is no "method" key. A value that is not a String throws
        // ClassCastException.
        return (String) this.arguments.get("method");
    }

    @Override
    public boolean isSuppressReply() {
        return suppressReply;
    }

    @Override
    public ResultSink getSink() {
        return reply;
    }

    /**
     * Appends {"error": {"code", "message", "data"}}.
     */
    public void appendError(ArrayList outputMessages) {
        if (!suppressReply) {
            HashMap<String, Object> entry = new HashMap<>();
            HashMap<String, Object> child = new HashMap<>();
            child.put("code", reply.errorCode);
            child.put("message", reply.errorMessage);
            child.put("data", reply.errorData);
            entry.put("error", child);
            outputMessages.add(entry);
        }
    }

    /**
     * Appends {"result": value}, where value is whatever success received, including null.
     */
    public void appendResult(ArrayList outputMessages) {
        if (!suppressReply) {
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("result", reply.result);
            outputMessages.add(entry);
        }
    }
}
