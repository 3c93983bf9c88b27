package app.camera;

import app.timer.AlarmScheduler;

public final class CloseTimerAction extends t7.i_2 implements B7.p_2 {
    public final HistogramDetector owner;

    public CloseTimerAction(HistogramDetector owner, r7.d_2 completion) {
        super(2, completion);
        this.owner = owner;
    }

    @Override
    public final r7.d_2 create(Object value, r7.d_2 completion) {
        return new CloseTimerAction(this.owner, completion);
    }

    @Override
    public final Object invoke(Object scope, Object callback) {
        return ((CloseTimerAction) create((M7.D_2) scope, (r7.d_2) callback)).invokeSuspend(n7.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        s7.a_2 suspended = s7.a_2.COROUTINE_SUSPENDED;
        u4.Y_2.b(result);
        AlarmScheduler scheduler = this.owner.scheduler;
        // A null scheduler skips cancel; the same completion value is returned either way, without
        // suspending.
        if (scheduler != null) {
            scheduler.cancel();
        }

        return n7.p_2.a;
    }
}
