/*
 * Logs a throwable at error level under tag Gravix, with its toString as the message and its stack
 * trace attached.
 */
package errors;

import android.util.Log;

// Logs failures that must not reach the caller.
public final class ErrorLogger {
  private ErrorLogger() {}

  public static void log(Throwable t) {
    Log.e("Gravix", t.toString(), t);
  }
}
