/*
 * Coroutine body that walks slots from start up to, but not including, end, calling the owner's
 * closeResource for each, and reports the outcome to a CallbackToFutureAdapter completer. label
 * and slot survive suspensions: label 0 is the first entry, and label 1 is a resume after a
 * suspended step, which counts that slot as done. Subclasses reuse the loop and change only step.
 */
package app.camera;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.CancellationException;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Post-capture of the slots start until end: each gives back what pre-capture took. The completer gets null when all are done, the failure otherwise.
 */
public class ConfigCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final CallbackToFutureAdapter.Completer completer;
    public final FrameSource owner;
    public final int start;
    public final int end;
    private int label;
    private int slot;

    public ConfigCoroutine(CallbackToFutureAdapter.Completer completer, Continuation completion, FrameSource owner, int start, int end) {
        super(2, completion);
        this.completer = completer;
        this.owner = owner;
        this.start = start;
        this.end = end;
    }

    @Override
    public Continuation create(Object value, Continuation completion) {
        // A new object at label 0 with the same completer, owner and range, so each invoke walks
        // afresh.
        return new ConfigCoroutine(completer, completion, owner, start, end);
    }

    /** One slot's step; may suspend. */
    Object step(int slot) {
        return owner.closeResource(slot, this);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ConfigCoroutine) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            switch (label) {
                case 0:
                    ResultKt.throwOnFailure(result);
                    slot = start;
                    break;
                case 1:
                    ResultKt.throwOnFailure(result);
                    slot++;
                    break;
                default:
                    throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
            }
            while (slot < end) {
                // Set before the step so that, if the step suspends, the resume lands in case 1.
                label = 1;
                Object value = step(slot);
                // The suspend marker goes back to the caller; slot still names the suspended slot,
                // and case 1 advances it on resume.
                if (value == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return value;
                slot++;
            }
            completer.set(null);
        } catch (CancellationException e) {
            // Cancellation cancels the future and is rethrown; any other failure only fails the
            // future, and the coroutine then returns normally.
            completer.setCancelled();
            throw e;
        } catch (Throwable t) {
            completer.setException(t);
        }
        return Unit.INSTANCE;
    }
}
