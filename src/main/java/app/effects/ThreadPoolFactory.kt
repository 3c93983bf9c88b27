package app.effects

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Creates a fixed pool of 3 threads made by [NamedThreadFactory].
 */
val ThreadPoolFactory: () -> ExecutorService =
    { Executors.newFixedThreadPool(3, NamedThreadFactory(1)) }
