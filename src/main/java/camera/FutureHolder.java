package camera;

import androidx.concurrent.futures.k_2;

// Holds the completer of a settable future until its value is set.
public class FutureHolder {
  public k_2<Object> completer;
}
