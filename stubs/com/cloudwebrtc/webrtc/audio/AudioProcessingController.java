// Stand-in for flutter_webrtc's AudioProcessingController: holds the capture post-processing chain.
package com.cloudwebrtc.webrtc.audio;

public class AudioProcessingController {
    /**
     * No renderPreProcessing chain, which the plugin's controller also holds.
     */
    public final AudioProcessingAdapter capturePostProcessing = new AudioProcessingAdapter();
}
