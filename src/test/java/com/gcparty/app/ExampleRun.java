/*
 * Reads a script of call lines from the calls system property, starts MainActivity under
 * Robolectric and replays each line against its engine. It prints "->" for each call sent, an
 * indented line for each reply, and "<-" for everything plugins send toward Dart. Lines beginning
 * with "!" instead advance the looper, answer permissions through ShadowActivity, feed a PCM file
 * to ShadowAudioRecord or set FaceLandmarkBackend.face. All looper time passes through idleFor,
 * which ties the app's clock to wall time, and the streamId kept from one reply is put into later
 * lines.
 */
package com.gcparty.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The example: plays the Dart side. Starts MainActivity, sends each call of the calls file
 * (one a line: channel, method, JSON arguments; {"$bytes": "path"} stands for that file's bytes;
 * "!wait MS" lets the app run for a while; "!grant PERMISSION" / "!deny PERMISSION" play the
 * OS, answering an open permission dialog too; "!mic PATH" makes the microphone record that raw
 * 16-bit little-endian mono 48 kHz PCM; "!face PATH" hands the landmark model's stand-in a face,
 * "!face none" takes it away) and prints every reply and every message a plugin sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private static final StandardMethodCodec CODEC = StandardMethodCodec.INSTANCE;
    private final PrintStream out = System.out;
    /** The streamId of the last reply that carried one; "$streamId" in a call line stands for it. */
    private String streamId;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", "");
        // An empty property, or one starting with $, falls back to the default script path.
        if (calls.isEmpty() || calls.startsWith("$")) calls = "example/calls.txt";
        // face is a static field and can outlive a run in the same JVM, so it is cleared before
        // the activity starts.
        app.effects.FaceLandmarkBackend.face = null;
        // A vsync does not push the clock on, so the app's clock goes at the wall clock's pace (idleFor).
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor messenger = activity.getFlutterEngine().getDartExecutor();
        // Outgoing messages are printed and, when the sender waits for an answer, answered with
        // null so its callback runs.
        messenger.setDartSide((channel, message, reply) -> {
            out.println("<- " + channel + " " + describeOutgoing(message));
            if (reply != null) reply.reply(null);
        });
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("!wait")) {
                // The fresh AtomicBoolean is never set, so the wait always lasts the full number
                // of milliseconds of app time.
                idleFor(Long.parseLong(line.substring(5).trim()), new AtomicBoolean());
                continue;
            }
            if (line.startsWith("!grant ") || line.startsWith("!deny ")) {
                playPermission(activity, line.startsWith("!grant"), line.substring(line.indexOf(' ') + 1).trim());
                continue;
            }
            if (line.startsWith("!mic ")) {
                playMicrophone(line.substring(5).trim());
                continue;
            }
            if (line.startsWith("!face ")) {
                playFace(line.substring(6).trim());
                continue;
            }
            // Splitting into at most three parts keeps spaces inside the JSON arguments; a line
            // with only a channel and a method sends null arguments.
            String[] parts = line.split("\\s+", 3);
            if (parts.length > 2 && streamId != null) parts[2] = parts[2].replace("$streamId", streamId);
            // Wrapping the text in brackets lets a bare JSON scalar such as 5, "x" or null parse
            // as well, and get(0) takes it back out.
            Object args = parts.length > 2 ? toJava(new JSONArray("[" + parts[2] + "]").get(0)) : null;
            out.println("-> " + parts[0] + " " + parts[1] + " " + show(args));
            AtomicBoolean answered = new AtomicBoolean();
            // The reply callback sets answered, which ends the 10-second wait below early.
            messenger.dispatchFromDart(parts[0], CODEC.encodeMethodCall(new MethodCall(parts[1], args)), reply -> {
                out.println("   " + describeReply(reply));
                keepStreamId(reply);
                answered.set(true);
            });
            idleFor(10_000, answered);
            if (!answered.get()) out.println("   (no reply)");
        }
    }

    /**
     * The permission request answered last, so a second !grant or !deny for the same dialog does
     * not deliver its result twice.
     */
    private org.robolectric.shadows.ShadowActivity.PermissionsRequest answered;

    /**
     * The OS's part: grants or denies [permission]; an open permission dialog asking for it gets
     * that answer.
     */
    private void playPermission(MainActivity activity, boolean grant, String permission) {
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(activity);
        if (grant) shadow.grantPermissions(permission);
        else shadow.denyPermissions(permission);
        out.println("!! " + (grant ? "granted " : "denied ") + permission);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Nothing more happens when no request is open, when that request was already answered, or
        // when it did not ask for this permission.
        if (request == null || request == answered || !Arrays.asList(request.requestedPermissions).contains(permission)) return;
        answered = request;
        // Each requested permission is answered with its current state, so a dialog asking for two
        // permissions reports the other one as it was granted or denied earlier.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Idling runs whatever the result handler posted before the next script line is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The microphone's part: AudioRecord reads the file's samples in whole buffers, then nothing more. */
    private void playMicrophone(String path) throws java.io.IOException {
        byte[] pcm = Files.readAllBytes(Paths.get(path));
        int[] at = {0};
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public synchronized int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // With 1000 bytes and reads of 480, the source returns 480, then 480, then 0 on
                // every later read, since only 40 bytes remain.
                int n = pcm.length - at[0] >= sizeInBytes ? sizeInBytes : 0;
                buffer.put(pcm, at[0], n);
                at[0] += n;
                return n;
            }
        });
        // At 48 kHz, 16-bit mono, one millisecond is 48 samples of 2 bytes each, so dividing the
        // byte count by 96 gives the length in ms.
        out.println("!! mic " + path + " (" + pcm.length / 96 + " ms)");
    }

    /** The landmark model's part: [path] names a JSON array of 1434 numbers (nested arrays flattened), or "none". */
    private void playFace(String path) throws Exception {
        float[] face = null;
        if (!path.equals("none")) {
            List<Object> flat = new ArrayList<>();
            // Nested arrays are flattened first, so any nesting depth gives the same flat order of
            // numbers.
            flatten(toJava(new JSONArray(new String(Files.readAllBytes(Paths.get(path))))), flat);
            face = new float[flat.size()];
            for (int i = 0; i < face.length; i++) face[i] = ((Number) flat.get(i)).floatValue();
            // The count is checked after conversion, so a wrong file stops the run with its path
            // and its count.
            if (face.length != 1434) throw new IllegalArgumentException(path + ": " + face.length + " numbers, not 1434");
        }
        app.effects.FaceLandmarkBackend.face = face;
        out.println("!! face " + path);
    }

    private static void flatten(Object value, List<Object> out) {
        // Depth-first: [[1,2],[3]] becomes 1, 2, 3.
        if (value instanceof List) for (Object o : (List<?>) value) flatten(o, out);
        else out.add(value);
    }

    /**
     * Runs the main looper, its clock moved on with the wall clock, until [done] is set or [millis] of the app's
     * time are up. A step moves it at most 10 ms: a stall of the JVM (a collection, a busy core) slows the app's
     * clock instead of making it jump, so the camera's frames keep their interval.
     */
    private static void idleFor(long millis, AtomicBoolean done) throws InterruptedException {
        // last tracks wall time, while end is measured on the app's uptime clock, which idleFor
        // itself advances.
        long last = System.currentTimeMillis();
        long end = android.os.SystemClock.uptimeMillis() + millis;
        while (!done.get() && android.os.SystemClock.uptimeMillis() < end) {
            Thread.sleep(5);
            long now = System.currentTimeMillis();
            // A 3 ms wall step advances the app's clock 3 ms; a 40 ms stall advances it only 10
            // ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(now - last, 10)));
            last = now;
            // Each vsync logs a line that Robolectric would keep for the whole run.
            org.robolectric.shadows.ShadowLog.clear();
        }
        // A last idle runs the tasks already due without moving the clock further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void keepStreamId(ByteBuffer reply) {
        if (reply == null) return;
        reply.rewind();
        try {
            Object value = CODEC.decodeEnvelope(reply);
            // Only a map reply with a string streamId replaces the stored value; other replies
            // keep the earlier one.
            if (value instanceof Map && ((Map<?, ?>) value).get("streamId") instanceof String) streamId = (String) ((Map<?, ?>) value).get("streamId");
        } catch (FlutterException e) {
            // An error carries no stream.
        }
    }

    private static String describeReply(ByteBuffer reply) {
        // A null reply is a channel's answer to an unknown method.
        if (reply == null) return "not implemented";
        reply.rewind();
        try {
            return "success " + show(CODEC.decodeEnvelope(reply));
        } catch (FlutterException e) {
            return "error " + e.code + " " + show(e.getMessage()) + " " + show(e.details);
        }
    }

    private static String describeOutgoing(ByteBuffer message) {
        // A null message closes an event stream.
        if (message == null) return "end of stream";
        try {
            MethodCall call = CODEC.decodeMethodCall(message);
            return "call " + call.method + " " + show(call.arguments);
        } catch (RuntimeException notACall) {
            message.rewind();
            return "event " + describeReply(message);
        }
    }

    private static Object toJava(Object json) throws Exception {
        if (json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            // Only an object whose single key is $bytes is replaced by the file's bytes; with any
            // other key beside it, it stays a map.
            if (object.length() == 1 && object.has("$bytes")) return Files.readAllBytes(Paths.get(object.getString("$bytes")));
            // LinkedHashMap keeps keys in the order the JSON object yields them, so the arguments
            // are sent and printed in that order.
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toJava(array.get(i)));
            return list;
        }
        return json;
    }

    static String show(Object value) {
        // Strings are quoted JSON-style so they stand apart from numbers and null; byte arrays
        // print only their length.
        if (value instanceof String) return JSONObject.quote((String) value);
        if (value instanceof byte[]) return "<" + ((byte[]) value).length + " bytes>";
        if (value instanceof int[]) return Arrays.toString((int[]) value);
        if (value instanceof long[]) return Arrays.toString((long[]) value);
        if (value instanceof double[]) return Arrays.toString((double[]) value);
        if (value instanceof float[]) return Arrays.toString((float[]) value);
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            // sb holds only the opening bracket before the first element, so a length above 1
            // means a separator is due.
            for (Object o : (List<?>) value) sb.append(sb.length() > 1 ? ", " : "").append(show(o));
            return sb.append(']').toString();
        }
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? ", " : "").append(show(e.getKey())).append(": ").append(show(e.getValue()));
            }
            return sb.append('}').toString();
        }
        return String.valueOf(value);
    }
}
