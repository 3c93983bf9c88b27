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

    public MapMethodCall(Map map, boolean z) {
        // Each call gets its own in-memory sink, so replies from separate calls never mix.
        FaceMeshModel mockResultSink = new FaceMeshModel(1, false);
        this.reply = mockResultSink;
        this.arguments = map;
        this.suppressReply = z;
    }

    @Override
    public Object argument(String str) {
        return this.arguments.get(str);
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
     * Appends {"error": {"code", "message", "data"}}. A code or message that is not a String
     * throws on the cast.
     */
    public void appendError(ArrayList outputMessages) {
        if (!suppressReply) {
            HashMap<String, Object> entry = new HashMap<>();
            HashMap<String, Object> child = new HashMap<>();
            child.put("code", (String) reply.errorCode);
            child.put("message", (String) reply.errorMessage);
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
