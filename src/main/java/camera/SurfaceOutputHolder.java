package camera;

import androidx.concurrent.futures.k_2;

// Holds the completer of a surface output's close future until the output is closed.
public class SurfaceOutputHolder {
  public k_2<Object> closeCompleter;
}
