/*
 * Serves as the async body SessionController starts when its use cases change. It merges the
 * session configs of the given use cases and answers, as a Boolean, whether the merged repeating
 * request expects more than 30 fps. invoke goes through create, so every run gets a fresh instance
 * with the same owner and items. It then calls invokeSuspend, which has no suspension point and
 * finishes in one step.
 */
package app.camera;

import java.util.Collection;
import java.util.List;

public final class FrameRateCheck extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final SessionController owner;
    public final List items;

    public FrameRateCheck(SessionController owner, List items, kotlin.coroutines.Continuation continuation) {
        // Arity 2 matches the Function2 shape (scope, continuation) that the coroutine builder
        // invokes.
        super(2, continuation);
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        return new FrameRateCheck(this.owner, this.items, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((FrameRateCheck) this.create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    // True when the upper bound of the combined range of all items exceeds 30
    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
        androidx.camera.core.impl.SessionConfig.ValidatingBuilder builder = new androidx.camera.core.impl.SessionConfig.ValidatingBuilder();
        // items must hold only UseCases, otherwise the cast throws ClassCastException during
        // iteration.
        for (androidx.camera.core.UseCase useCase : (Collection<androidx.camera.core.UseCase>) this.items) {
            // Each add merges that use case's session config into the builder, and build then
            // yields the combined config.
            builder.add(useCase.getSessionConfig());
        }

        // The comparison is strictly greater, so an upper bound of exactly 30 gives false.
        return builder.build().getRepeatingCaptureConfig().getExpectedFrameRateRange().getUpper() > 30;
    }
}
