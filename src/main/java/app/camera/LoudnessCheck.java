package app.camera;

import java.util.Collection;
import java.util.List;

public final class LoudnessCheck extends t7.i_2 implements B7.p_2 {
    public final SessionController owner;
    public final List items;

    public LoudnessCheck(SessionController owner, List items, r7.d_2 continuation) {
        super(2, continuation);
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final r7.d_2 create(Object value, r7.d_2 continuation) {
        return new LoudnessCheck(this.owner, this.items, continuation);
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        return ((LoudnessCheck) this.create((M7.D_2) o, (r7.d_2) o1)).invokeSuspend(n7.p_2.a);
    }

    // True when the upper bound of the combined range of all items exceeds 30
    @Override
    public final Object invokeSuspend(Object o) {
        s7.a_2 suspended = s7.a_2.COROUTINE_SUSPENDED;
        u4.Y_2.b(o);
        R.Y0_2 builder = new R.Y0_2();
        // items must hold only L.U0_2, otherwise the cast throws ClassCastException during
        // iteration.
        for (L.U0_2 useCase : (Collection<L.U0_2>) this.items) {
            builder.a(useCase.p);
        }

        // The comparison is strictly greater, so an upper bound of exactly 30 gives false.
        return ((Number) builder.b().g.a().getUpper()).intValue() > 30;
    }
}
