package app.camera;

import app.effects.ActionListener;
import app.timer.AlarmScheduler;

public final class DelayedTimerAction extends t7.i_2 implements B7.p_2 {
    public final HistogramDetector owner;
    public final ActionListener region;
    public final long delayMs;

    public DelayedTimerAction(long delayMs, HistogramDetector owner, ActionListener region, r7.d_2 completion) {
        super(2, completion);
        this.delayMs = delayMs;
        this.owner = owner;
        this.region = region;
    }

    @Override
    public final r7.d_2 create(Object value, r7.d_2 completion) {
        // Copies delay, owner and region into a fresh instance bound to the new completion.
        return new DelayedTimerAction(this.delayMs, this.owner, this.region, completion);
    }

    @Override
    public final Object invoke(Object scope, Object callback) {
        return ((DelayedTimerAction) create((M7.D_2) scope, (r7.d_2) callback)).invokeSuspend(n7.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        s7.a_2 suspended = s7.a_2.COROUTINE_SUSPENDED;
        u4.Y_2.b(result);
        // The deadline is wall-clock time taken when this runs, not at construction; a delayMs of
        // 5000 schedules for 5000 ms after now.
        long triggerAt = System.currentTimeMillis() + this.delayMs;
        AlarmScheduler scheduler = this.owner.scheduler;
        // With no scheduler nothing is scheduled, but the action still completes normally.
        if (scheduler != null) {
            scheduler.schedule(triggerAt, this.region);
        }

        return n7.p_2.a;
    }
}
