/*
 * A mutable slot for one close completer, null until something stores it there.
 */
package camera;

import androidx.concurrent.futures.CallbackToFutureAdapter;

// Holds the completer of a surface output's close future until the output is closed.
public class SurfaceOutputHolder {
  public CallbackToFutureAdapter.Completer<Object> closeCompleter;
}
