// Stand-in for Play services' Task: a result or an exception that arrives once, with completion listeners.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public abstract class Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();

    public boolean isComplete() {
        return complete;
    }

    public boolean isSuccessful() {
        return complete && exception == null;
    }

    public TResult getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new RuntimeExecutionException(exception);
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        if (complete) {
            // Runs the listener at once on the calling thread; Play services delivers it through
            // its main-thread executor.
            listener.onComplete(this);
        } else {
            listeners.add(listener);
        }
        return this;
    }

    // Completion comes from TaskCompletionSource only.
    void finish(TResult value, Exception error) {
        if (complete) throw new IllegalStateException("Task is already complete");
        complete = true;
        result = value;
        exception = error;
        for (OnCompleteListener<TResult> listener : new ArrayList<>(listeners)) listener.onComplete(this);
        listeners.clear();
    }
}
