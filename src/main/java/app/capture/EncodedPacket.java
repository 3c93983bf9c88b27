/*
 * Immutable holder of one encoded still image and the geometry needed to place it (format, size,
 * crop, rotation and sensor-to-buffer matrix), with EXIF and the capture result alongside.
 */
package app.capture;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Size;

import app.imageutils.ExifData;

// An encoded still capture: its bytes with the metadata to place them.
public final class EncodedPacket {
  public final byte[] data;
  public final ExifData exif;
  public final int format;
  public final Size size;
  public final Rect cropRect;
  public final int rotationDegrees;
  public final Matrix sensorToBufferTransform;
  public final Object captureResult;

  public EncodedPacket(byte[] data, ExifData exif, int format, Size size, Rect cropRect, int rotationDegrees,
      Matrix sensorToBufferTransform, Object captureResult) {
    // The array and the Matrix are stored as passed, not copied, so the caller's later changes
    // show through.
    this.data = data;
    this.exif = exif;
    this.format = format;
    this.size = size;
    this.cropRect = cropRect;
    this.rotationDegrees = rotationDegrees;
    this.sensorToBufferTransform = sensorToBufferTransform;
    this.captureResult = captureResult;
  }
}
