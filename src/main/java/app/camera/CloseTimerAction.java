/*
 * Coroutine body that cancels a HistogramDetector's alarm scheduler. invoke builds a fresh
 * instance bound to the given completion through create, then runs it at once; the body finishes
 * in one step without suspending.
 */
package app.camera;

import app.timer.AlarmScheduler;

public final class CloseTimerAction extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final HistogramDetector owner;

    public CloseTimerAction(HistogramDetector owner, kotlin.coroutines.Continuation completion) {
        super(2, completion);
        this.owner = owner;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
        return new CloseTimerAction(this.owner, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((CloseTimerAction) create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
        // The scheduler is read when the body runs rather than at construction, so a scheduler
        // assigned later is still the one cancelled.
        AlarmScheduler scheduler = this.owner.scheduler;
        // With no scheduler set, the action does nothing and still completes with Unit.
        if (scheduler != null) {
            scheduler.cancel();
        }

        return kotlin.Unit.INSTANCE;
    }
}
