// Stand-in for Play services' TaskCompletionSource: the producer side of a Task.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<TResult>() {};

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.finish(result, null);
    }

    public void setException(Exception e) {
        task.finish(null, e);
    }

    // Fails the task unless it already completed; tells whether it did.
    public synchronized boolean trySetException(Exception e) {
        if (task.isComplete()) return false;
        task.finish(null, e);
        return true;
    }
}
