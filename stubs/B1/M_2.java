// Stand-in for an R8-renamed ExoPlayer implementation (M_2): its skip-silence flag (b0) and its listener
// set (o), which hands each event with its event flag to every listener.
package B1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class M_2 {
    public boolean b0;
    public final Listeners o = new Listeners();

    public static final class Listeners {
        public final List<BiConsumer<Integer, x_2>> listeners = new CopyOnWriteArrayList<>();

        public void e(int eventFlag, x_2 event) {
            for (BiConsumer<Integer, x_2> l : listeners) l.accept(eventFlag, event);
        }
    }
}
