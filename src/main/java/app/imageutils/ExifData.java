/*
 * Carries one ExifInterface in a final field so the metadata travels as a single value.
 */
package app.imageutils;

import androidx.exifinterface.media.ExifInterface;

// The Exif metadata of an encoded image.
public final class ExifData {
  public final ExifInterface exif;

  public ExifData(ExifInterface exif) {
    this.exif = exif;
  }
}
