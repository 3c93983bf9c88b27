/*
 * Holds shared coordinate constants; the private constructor keeps the class from being
 * instantiated elsewhere.
 */
package app.imageutils;

import android.graphics.RectF;

// Coordinate-space constants.
public final class Transforms {
  private Transforms() {}

  // The normalized device space, -1 to 1 on both axes.
  public static final RectF normalizedRect = new RectF(-1, -1, 1, 1);
}
