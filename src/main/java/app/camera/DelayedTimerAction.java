/*
 * Coroutine body that schedules an alarm on a HistogramDetector's scheduler. It turns the stored
 * relative delay into an absolute wall-clock time and passes that time with the listener to
 * schedule. invoke builds a fresh copy bound to the completion and runs it immediately; the body
 * never suspends.
 */
package app.camera;

import app.effects.ActionListener;
import app.timer.AlarmScheduler;

public final class DelayedTimerAction extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final HistogramDetector owner;
    public final ActionListener onAlarm;
    public final long delayMs;

    public DelayedTimerAction(long delayMs, HistogramDetector owner, ActionListener onAlarm, kotlin.coroutines.Continuation completion) {
        super(2, completion);
        this.delayMs = delayMs;
        this.owner = owner;
        this.onAlarm = onAlarm;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
        // Copies delay, owner and onAlarm into a fresh instance bound to the new completion.
        return new DelayedTimerAction(this.delayMs, this.owner, this.onAlarm, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((DelayedTimerAction) create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
        // The trigger time is computed when the body runs, not when the action is created. For
        // example, at 1,000,000 ms with delayMs 500, the alarm is set for 1,000,500 ms.
        long triggerAt = System.currentTimeMillis() + this.delayMs;
        AlarmScheduler scheduler = this.owner.scheduler;
        // With no scheduler set, the alarm is dropped without error.
        if (scheduler != null) {
            scheduler.schedule(triggerAt, this.onAlarm);
        }

        return kotlin.Unit.INSTANCE;
    }
}
