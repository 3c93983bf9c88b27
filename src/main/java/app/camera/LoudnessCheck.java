package app.camera;

import java.util.Collection;
import java.util.List;

public final class LoudnessCheck extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final SessionController owner;
    public final List items;

    public LoudnessCheck(SessionController owner, List items, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        return new LoudnessCheck(this.owner, this.items, continuation);
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        return ((LoudnessCheck) this.create((kotlinx.coroutines.CoroutineScope) o, (kotlin.coroutines.Continuation) o1)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    // True when the upper bound of the combined range of all items exceeds 30
    @Override
    public final Object invokeSuspend(Object o) {
        kotlin.coroutines.intrinsics.CoroutineSingletons suspended = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(o);
        androidx.camera.core.impl.SessionConfig.ValidatingBuilder builder = new androidx.camera.core.impl.SessionConfig.ValidatingBuilder();
        // items must hold only UseCases, otherwise the cast throws ClassCastException during
        // iteration.
        for (androidx.camera.core.UseCase useCase : (Collection<androidx.camera.core.UseCase>) this.items) {
            builder.add(useCase.getSessionConfig());
        }

        // The comparison is strictly greater, so an upper bound of exactly 30 gives false.
        return ((Number) builder.build().getRepeatingCaptureConfig().getExpectedFrameRateRange().getUpper()).intValue() > 30;
    }
}
