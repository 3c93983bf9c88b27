package app.platformview;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.android.gms.internal.auth.J_2;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import media.MediaSourceConfig;
import player.PlaybackEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoPlatformViewTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  private static SurfaceHolder holderOf(Surface surface) {
    return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
        (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
  }

  private static String video(int width, int height, int rotation) {
    String path = "/sdcard/video-" + width + "x" + height + "-" + rotation + ".mp4";
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "" + rotation);
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
    return path;
  }

  /** Starts a player for a video and returns the events its Dart listener got. */
  private static List<Object> eventsOf(String path) {
    List<Object> sent = new ArrayList<>();
    BinaryMessenger dart = new BinaryMessenger() {
      @Override public void send(String channel, ByteBuffer message, BinaryReply callback) {
        message.rewind();
        sent.add(io.flutter.plugin.common.StandardMethodCodec.INSTANCE.decodeEnvelope(message));
      }
      @Override public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        ByteBuffer listen = io.flutter.plugin.common.StandardMethodCodec.INSTANCE.encodeMethodCall(
            new io.flutter.plugin.common.MethodCall("listen", null));
        listen.rewind();
        handler.onMessage(listen, reply -> {});
      }
    };
    J_2 events = new J_2(new EventChannel(dart, "flutter.io/videoPlayer/videoEvents1"));
    new VideoPlayerFactory(events, new MediaSourceConfig(path), null, null, null);
    return sent;
  }

  @Test
  public void platformViewHandsItsSurfaceToThePlayer() {
    PlaybackEngine engine = new PlaybackEngine(new MediaSourceConfig(video(640, 360, 0)));
    SurfacePlatformView platformView = new SurfacePlatformView(activity, engine);
    View view = platformView.getView();
    assertTrue(view instanceof PlayerSurfaceView);

    Surface surface = new Surface(new SurfaceTexture(1));
    PlayerSurfaceCallback callback = new PlayerSurfaceCallback(engine);
    callback.surfaceCreated(holderOf(surface));
    assertSame(surface, engine.videoOutput);
    callback.surfaceChanged(holderOf(surface), 1, 10, 10);

    // Another surface going away leaves the player's output alone; its own detaches it.
    callback.surfaceDestroyed(holderOf(new Surface(new SurfaceTexture(2))));
    assertSame(surface, engine.videoOutput);
    callback.surfaceDestroyed(holderOf(surface));
    assertNull(engine.videoOutput);
    assertEquals(0, engine.surfaceWidth);
    assertEquals(0, engine.surfaceHeight);
  }

  @Test
  public void api28ReseeksOnSurfaceCreated() {
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    PlaybackEngine engine = new PlaybackEngine(new MediaSourceConfig(video(640, 360, 0)));
    new PlayerSurfaceCallback(engine).surfaceCreated(holderOf(new Surface(new SurfaceTexture(1))));
    assertEquals(1L, engine.getCurrentPosition());
    engine.seekTo(700L, 0, false);
    new PlayerSurfaceCallback(engine).surfaceCreated(holderOf(new Surface(new SurfaceTexture(1))));
    assertEquals(700L, engine.getCurrentPosition());
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
  }

  @Test
  public void videoSizeEventReachesDart() {
    List<Object> sent = eventsOf(video(1280, 720, 0));
    assertEquals(1, sent.size());
    Map<?, ?> event = (Map<?, ?>) sent.get(0);
    assertEquals("initialized", event.get("event"));
    assertEquals(5000L, event.get("duration"));
    assertEquals(1280, event.get("width"));
    assertEquals(720, event.get("height"));
    assertEquals(0, event.get("rotationCorrection"));
  }

  @Test
  public void quarterTurnsSwapTheSizeAndHalfTurnsKeepTheirRotation() {
    Map<?, ?> turned = (Map<?, ?>) eventsOf(video(1280, 720, 90)).get(0);
    assertEquals(720, turned.get("width"));
    assertEquals(1280, turned.get("height"));
    assertEquals(0, turned.get("rotationCorrection"));
    Map<?, ?> upsideDown = (Map<?, ?>) eventsOf(video(1280, 720, 180)).get(0);
    assertEquals(1280, upsideDown.get("width"));
    assertEquals(180, upsideDown.get("rotationCorrection"));
  }

  @Test
  public void wrappedViewIsShownAsIs() {
    View plain = new View(activity);
    SurfacePlatformView platformView = new SurfacePlatformView(plain);
    assertSame(plain, platformView.getView());
    platformView.dispose();
  }
}
