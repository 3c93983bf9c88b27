// Stand-in for flutter_webrtc's FlutterWebRTCPlugin: the registered plugin instance, its capture
// audio-processing chain and the audio device module it records through.
package com.cloudwebrtc.webrtc;

import com.cloudwebrtc.webrtc.audio.AudioProcessingController;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.JavaAudioDeviceModule;

public class FlutterWebRTCPlugin implements FlutterPlugin {
    public static FlutterWebRTCPlugin sharedSingleton;

    private final AudioProcessingController audioProcessingController = new AudioProcessingController();
    private JavaAudioDeviceModule audioDeviceModule;
    private final PeerConnectionFactory peerConnectionFactory = new PeerConnectionFactory();
    // Local streams made through the "FlutterWebRTC.Method" channel, by stream id.
    private final Map<String, MediaStream> localStreams = new ConcurrentHashMap<>();
    private MethodChannel channel;

    public FlutterWebRTCPlugin() {
        sharedSingleton = this;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        audioDeviceModule = new JavaAudioDeviceModule(binding.getApplicationContext());
        channel = new MethodChannel(binding.getBinaryMessenger(), "FlutterWebRTC.Method");
        channel.setMethodCallHandler((call, result) -> {
            if ("createLocalMediaStream".equals(call.method)) {
                String id = UUID.randomUUID().toString();
                localStreams.put(id, peerConnectionFactory.createLocalMediaStream(id));
                Map<String, Object> reply = new HashMap<>();
                reply.put("streamId", id);
                result.success(reply);
            } else if ("streamDispose".equals(call.method)) {
                localStreams.remove((String) call.argument("streamId"));
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        audioDeviceModule = null;
        if (channel != null) channel.setMethodCallHandler(null);
        localStreams.clear();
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
