/*
 * A mutable slot for one completer, null until something stores it.
 */
package camera;

import androidx.concurrent.futures.CallbackToFutureAdapter;

// Holds the completer of a settable future until its value is set.
public class FutureHolder {
  public CallbackToFutureAdapter.Completer<Object> completer;
}
