// Stand-in for flutter_webrtc's FlutterWebRTCPlugin: the registered plugin instance, its capture
// audio-processing chain and the audio device module it records through, which records while a
// local audio track from getUserMedia is live.
package com.cloudwebrtc.webrtc;

import com.cloudwebrtc.webrtc.audio.AudioProcessingController;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.audio.WebRtcAudioRecord;

public class FlutterWebRTCPlugin implements FlutterPlugin {
    public static FlutterWebRTCPlugin sharedSingleton;

    private final AudioProcessingController audioProcessingController = new AudioProcessingController();
    private JavaAudioDeviceModule audioDeviceModule;
    private final PeerConnectionFactory peerConnectionFactory = new PeerConnectionFactory();
    // Local streams made through the "FlutterWebRTC.Method" channel, by stream id.
    private final Map<String, MediaStream> localStreams = new ConcurrentHashMap<>();
    // Ids of the live local audio tracks; the recorder runs while there is one.
    private final Set<String> liveAudioTracks = new HashSet<>();
    private MethodChannel channel;

    public FlutterWebRTCPlugin() {
        sharedSingleton = this;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        audioDeviceModule = new JavaAudioDeviceModule(binding.getApplicationContext());
        audioDeviceModule.setCapturePostProcessing(audioProcessingController.capturePostProcessing);
        channel = new MethodChannel(binding.getBinaryMessenger(), "FlutterWebRTC.Method");
        channel.setMethodCallHandler((call, result) -> {
            if ("createLocalMediaStream".equals(call.method)) {
                String id = UUID.randomUUID().toString();
                localStreams.put(id, peerConnectionFactory.createLocalMediaStream(id));
                Map<String, Object> reply = new HashMap<>();
                reply.put("streamId", id);
                result.success(reply);
            } else if ("getUserMedia".equals(call.method)) {
                // Video constraints are ignored, whereas the plugin also makes a camera track when
                // video is asked for.
                result.success(getUserMedia(call.argument("constraints")));
            } else if ("streamDispose".equals(call.method)) {
                MediaStream stream = localStreams.remove((String) call.argument("streamId"));
                if (stream != null) for (AudioTrack t : stream.audioTracks) stopAudioTrack(t.id());
                result.success(null);
            } else if ("mediaStreamTrackStop".equals(call.method)) {
                stopAudioTrack(call.argument("trackId"));
                result.success(null);
            } else {
                // Every other method is reported as not implemented; the plugin itself answers
                // many more, such as createPeerConnection.
                result.notImplemented();
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        for (String id : new ArrayList<>(liveAudioTracks)) stopAudioTrack(id);
        audioDeviceModule = null;
        if (channel != null) channel.setMethodCallHandler(null);
        localStreams.clear();
    }

    /** A local stream with an audio track when audio is asked for (no camera here, so no video). */
    private Map<String, Object> getUserMedia(Map<String, Object> constraints) {
        String id = UUID.randomUUID().toString();
        MediaStream stream = peerConnectionFactory.createLocalMediaStream(id);
        List<Map<String, Object>> audioTracks = new ArrayList<>();
        Object audio = constraints == null ? null : constraints.get("audio");
        if (audio != null && !Boolean.FALSE.equals(audio)) {
            AudioTrack track = new AudioTrack(UUID.randomUUID().toString());
            stream.addTrack(track);
            // The native engine opens the microphone with the first live audio track.
            if (liveAudioTracks.isEmpty() && recorder().initRecording(48000, 1) >= 0) {
                recorder().startRecording();
            }
            liveAudioTracks.add(track.id());
            Map<String, Object> info = new HashMap<>();
            info.put("id", track.id());
            info.put("label", track.id());
            info.put("kind", "audio");
            info.put("enabled", true);
            info.put("remote", false);
            info.put("readyState", "live");
            audioTracks.add(info);
        }
        localStreams.put(id, stream);
        Map<String, Object> reply = new HashMap<>();
        reply.put("streamId", id);
        reply.put("audioTracks", audioTracks);
        reply.put("videoTracks", new ArrayList<>());
        return reply;
    }

    /** Ends a local audio track; the last one closes the microphone. */
    private void stopAudioTrack(String trackId) {
        if (liveAudioTracks.remove(trackId) && liveAudioTracks.isEmpty()) recorder().stopRecording();
    }

    /** The module's private recorder, which the native engine drives. */
    private WebRtcAudioRecord recorder() {
        try {
            Field f = JavaAudioDeviceModule.class.getDeclaredField("audioInput");
            f.setAccessible(true);
            return (WebRtcAudioRecord) f.get(audioDeviceModule);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public AudioProcessingController getAudioProcessingController() {
        return audioProcessingController;
    }

    public PeerConnectionFactory getPeerConnectionFactory() {
        return peerConnectionFactory;
    }

    /** A local stream by id; the peer-connection id would name a remote one, which this stand-in has none of. */
    public MediaStream getStreamForId(String id, String peerConnectionId) {
        return localStreams.get(id);
    }

    public JavaAudioDeviceModule getAudioDeviceModule() {
        return audioDeviceModule;
    }
}
