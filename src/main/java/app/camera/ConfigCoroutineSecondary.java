/*
 * Same slot walk as ConfigCoroutine, but each step calls the owner's startSession with the config
 * and outputs read at that step.
 */
package app.camera;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import kotlin.coroutines.Continuation;

/**
 * Pre-capture of the slots start until end, for the owner's current config and outputs. The completer gets null when all are done, the failure otherwise.
 */
public final class ConfigCoroutineSecondary extends ConfigCoroutine {
    public ConfigCoroutineSecondary(CallbackToFutureAdapter.Completer completer, Continuation completion, FrameSource owner, int start, int end) {
        super(completer, completion, owner, start, end);
    }

    @Override
    public Continuation create(Object value, Continuation completion) {
        // The override is needed because the inherited create builds a ConfigCoroutine, so invoke
        // would run closeResource steps instead.
        return new ConfigCoroutineSecondary(completer, completion, owner, start, end);
    }

    @Override
    Object step(int slot) {
        return owner.startSession(owner.config, slot, owner.outputs, this);
    }
}
