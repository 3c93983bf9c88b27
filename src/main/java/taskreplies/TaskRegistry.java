package taskreplies;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

// Tasks still running, by id.
public final class TaskRegistry {
  private TaskRegistry() {}

  public static final Map<Integer, Task<?>> entries = new HashMap<>();
}
