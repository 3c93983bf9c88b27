// Stand-in for the video_player plugin's messenger hook of a platform-view player: its Dart-side channel.
package videoplayer;

import io.flutter.plugin.common.BinaryMessenger;

public interface PlatformViewMessenger {
    BinaryMessenger getBinaryMessenger();
}
