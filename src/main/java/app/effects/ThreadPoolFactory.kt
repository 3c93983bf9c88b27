package app.effects

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Creates a fixed pool of 3 threads made by [NamedThreadFactory].
 */
object ThreadPoolFactory : () -> ExecutorService {
    // Java callers reach the shared instance as ThreadPoolFactory.instance.
    @JvmField val instance: ThreadPoolFactory = this

    override fun invoke(): ExecutorService = Executors.newFixedThreadPool(3, NamedThreadFactory(1))
}
