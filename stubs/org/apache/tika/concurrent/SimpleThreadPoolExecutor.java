// Stand-in for Apache Tika's SimpleThreadPoolExecutor thread-factory hook (R8 name b); the served tika-core lacks it.
package org.apache.tika.concurrent;

public final class SimpleThreadPoolExecutor {
    private SimpleThreadPoolExecutor() {}

    public static Thread b(Runnable r) {
        return new Thread(r, "Tika Executor Thread");
    }
}
