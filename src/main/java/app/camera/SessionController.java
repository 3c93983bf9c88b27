/*
 * For each use-case change, launches a FrameRateCheck in the given scope and copies its Boolean
 * into lowLightBoostDisabled when the check ends.
 */
package app.camera;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;

/** Keeps low-light boost off while the attached use cases ask for more than 30 fps. */
public final class SessionController {
    private final CoroutineScope scope;
    public volatile boolean lowLightBoostDisabled;

    public SessionController(CoroutineScope scope) {
        this.scope = scope;
    }

    /** Checks the new use cases' fps range; the flag follows once the check completes. */
    public Deferred<Object> onUseCasesChanged(List useCases) {
        Deferred<Object> check = BuildersKt.async(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new FrameRateCheck(this, useCases, null));
        check.invokeOnCompletion(cause -> {
            // cause is null only on normal completion, so getCompleted has a result; after a
            // failure or cancellation the flag keeps its old value. With overlapping checks, the
            // last to finish sets it.
            if (cause == null) lowLightBoostDisabled = (Boolean) check.getCompleted();
            return Unit.INSTANCE;
        });
        return check;
    }
}
