package app.effects

import java.util.concurrent.Executors
import kotlin.jvm.internal.Lambda

/**
 * Shared function that creates a new single-thread executor on each call.
 */
class SingleThreadExecutorFactory : Lambda<Any>(0), () -> Any {
   /**
    * Each call creates a new executor. Nothing here reuses or shuts them down, so that falls to
    * the caller.
    */
   override fun invoke(): Any = Executors.newSingleThreadExecutor()

   companion object {
      @JvmField val instance: SingleThreadExecutorFactory = SingleThreadExecutorFactory()
   }
}
